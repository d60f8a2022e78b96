/*
 * Replacement for the maker's trading model library, which can't be had: a holding on a trading
 * platform, as written to <acc>-holdings.csv.
 */
package com.welritia.trading.model.platform;

import com.opencsv.bean.CsvIgnore;
import com.opencsv.bean.HeaderColumnNameMappingStrategy;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PlatformHolding {

    @CsvIgnore
    public static final HeaderColumnNameMappingStrategy<PlatformHolding> HOLDING_CSV_STRATEGY = new HeaderColumnNameMappingStrategy<>();

    static {
        HOLDING_CSV_STRATEGY.setType(PlatformHolding.class);
    }

    private String exchange;
    private String symbol;
    private int quantity;
}

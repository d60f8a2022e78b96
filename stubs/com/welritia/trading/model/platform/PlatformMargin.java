/*
 * Replacement for the maker's trading model library, which can't be had: a margin on a trading
 * platform, as written to <acc>-margins.csv.
 */
package com.welritia.trading.model.platform;

import com.opencsv.bean.CsvIgnore;
import com.opencsv.bean.HeaderColumnNameMappingStrategy;

import java.util.Comparator;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PlatformMargin {

    @CsvIgnore
    public static final HeaderColumnNameMappingStrategy<PlatformMargin> MARGIN_CSV_STRATEGY = new HeaderColumnNameMappingStrategy<>();

    @CsvIgnore
    public static final Comparator<PlatformMargin> COMPARE_BY_CATEGORY = Comparator
            .comparing(PlatformMargin::getCategory);

    static {
        MARGIN_CSV_STRATEGY.setType(PlatformMargin.class);
    }

    private String category;
    private double utilized;
}

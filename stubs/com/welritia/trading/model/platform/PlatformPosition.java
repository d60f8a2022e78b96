/*
 * Replacement for the maker's trading model library, which can't be had: a position on a trading
 * platform, as written to <acc>-positions.csv.
 */
package com.welritia.trading.model.platform;

import com.opencsv.bean.CsvIgnore;
import com.opencsv.bean.HeaderColumnNameMappingStrategy;

import java.util.Comparator;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class PlatformPosition implements IPlatformPosition {

    @CsvIgnore
    public static final HeaderColumnNameMappingStrategy<PlatformPosition> PLATFORM_CSV_STRATEGY = new HeaderColumnNameMappingStrategy<>();

    @CsvIgnore
    public static final Comparator<PlatformPosition> COMPARE_BY_CAT_EX_SYB_TYPE = Comparator
            .comparing(PlatformPosition::getCategory).thenComparing(PlatformPosition::getExchange)
            .thenComparing(PlatformPosition::getSymbol).thenComparing(PlatformPosition::getType);

    static {
        PLATFORM_CSV_STRATEGY.setType(PlatformPosition.class);
    }

    private String category;
    private String exchange;
    private String symbol;
    /**
     * The product type.
     */
    private String type;
    private int buyQuantity;
    private int sellQuantity;
    private double buyValue;
    private double sellValue;
    private int netQuantity;
    private Double mtm;
    private Double pnl;
}

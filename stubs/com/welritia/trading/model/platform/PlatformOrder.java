/*
 * Replacement for the maker's trading model library, which can't be had: an order on a trading
 * platform, as written to <acc>-orders.csv.
 */
package com.welritia.trading.model.platform;

import com.opencsv.bean.CsvDate;
import com.opencsv.bean.CsvIgnore;
import com.opencsv.bean.HeaderColumnNameMappingStrategy;
import com.welritia.constants.trading.OrderStatus;

import java.util.Comparator;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class PlatformOrder implements IPlatformOrder {

    @CsvIgnore
    public static final HeaderColumnNameMappingStrategy<PlatformOrder> ORDER_CSV_STRATEGY = new HeaderColumnNameMappingStrategy<>();

    @CsvIgnore
    public static final Comparator<PlatformOrder> COMPARE_BY_PLATFORM_TIME = Comparator
            .comparing(PlatformOrder::getPlatformTime, Comparator.nullsFirst(Comparator.naturalOrder()));

    static {
        ORDER_CSV_STRATEGY.setType(PlatformOrder.class);
    }

    private String id;
    private String exchange;
    private String symbol;
    private String tradeType;
    private String orderType;
    private String productType;
    private int quantity;
    private double price;
    private OrderStatus status;
    @CsvDate("yyyy-MM-dd HH:mm:ss")
    private Date platformTime;
}

/*
 * Stand-in for the AutoTrader service and its client library, which route orders to trading
 * platforms and can't be had here. It answers in-process from a small order book kept in memory:
 * a PLACE_ORDER line is filled at once at its price. The service URL is only kept. The desktop
 * versions it publishes are the system properties at-service.desktop.version and
 * at-service.desktop.min-version.
 */
package com.welritia.autotrader.api;

import com.welritia.constants.trading.OrderStatus;
import com.welritia.constants.trading.PositionCategory;
import com.welritia.data.model.common.IOperationResponse;
import com.welritia.data.model.common.OperationResponse;
import com.welritia.trading.model.platform.PlatformHolding;
import com.welritia.trading.model.platform.PlatformMargin;
import com.welritia.trading.model.platform.PlatformOrder;
import com.welritia.trading.model.platform.PlatformPosition;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

public class AutoTrader implements IAutoTrader {

    private static final String PLACE_ORDER = "PLACE_ORDER";

    private final Map<String, List<PlatformOrder>> orders = new HashMap<>();
    /**
     * Positions of each pseudo account, by category, exchange, symbol and product type.
     */
    private final Map<String, Map<String, PlatformPosition>> positions = new HashMap<>();
    /**
     * Last fill price by exchange and symbol.
     */
    private final Map<String, Double> lastPrices = new HashMap<>();
    private final String serviceUrl;
    private volatile String apiKey;
    private long orderCount;

    private AutoTrader(final String apiKey, final String serviceUrl) {
        this.apiKey = apiKey;
        this.serviceUrl = serviceUrl;
    }

    public static IAutoTrader createInstance(final String apiKey, final String serviceUrl) {
        return new AutoTrader(apiKey, serviceUrl);
    }

    @Override
    public void setApiKey(final String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * PLACE_ORDER,pseudo account,exchange,symbol,BUY|SELL,order type,product type,quantity,price
     * (further fields are ignored).
     */
    @Override
    public synchronized IOperationResponse<String> execute(final String line) {
        final String[] fields = line.split(",");
        final String command = fields[0].trim();
        if (!PLACE_ORDER.equals(command)) {
            return OperationResponse.failed("Unsupported command: " + command);
        }
        if (fields.length < 9) {
            return OperationResponse.failed(PLACE_ORDER + " needs 9 fields, got " + fields.length + ": " + line);
        }
        final String tradeType = fields[4].trim();
        if (!"BUY".equals(tradeType) && !"SELL".equals(tradeType)) {
            return OperationResponse.failed("Trade type must be BUY or SELL: " + tradeType);
        }
        final int quantity;
        final double price;
        try {
            quantity = Integer.parseInt(fields[7].trim());
            price = Double.parseDouble(fields[8].trim());
        } catch (final NumberFormatException e) {
            return OperationResponse.failed("Quantity and price must be numbers: " + fields[7] + ", " + fields[8]);
        }
        final String account = fields[1].trim();
        final String exchange = fields[2].trim();
        final String symbol = fields[3].trim();
        final String productType = fields[6].trim();
        final PlatformOrder order = PlatformOrder.builder().id(Long.toString(++orderCount)).exchange(exchange)
                .symbol(symbol).tradeType(tradeType).orderType(fields[5].trim()).productType(productType)
                .quantity(quantity).price(price).status(OrderStatus.COMPLETE).platformTime(new Date()).build();
        orders.computeIfAbsent(account, k -> new ArrayList<>()).add(order);
        lastPrices.put(symbolKey(exchange, symbol), price);

        final String category = ("INTRADAY".equals(productType) ? PositionCategory.DAY : PositionCategory.NET).name();
        final PlatformPosition position = positions.computeIfAbsent(account, k -> new HashMap<>()).computeIfAbsent(
                String.join(":", category, exchange, symbol, productType), k -> PlatformPosition.builder()
                        .category(category).exchange(exchange).symbol(symbol).type(productType).build());
        if ("BUY".equals(tradeType)) {
            position.setBuyQuantity(position.getBuyQuantity() + quantity);
            position.setBuyValue(position.getBuyValue() + quantity * price);
        } else {
            position.setSellQuantity(position.getSellQuantity() + quantity);
            position.setSellValue(position.getSellValue() + quantity * price);
        }
        position.setNetQuantity(position.getBuyQuantity() - position.getSellQuantity());
        return OperationResponse.ok(UUID.randomUUID().toString(), order.getId());
    }

    @Override
    public IOperationResponse<String> autoTraderDesktopVersion() {
        return published("at-service.desktop.version");
    }

    @Override
    public IOperationResponse<String> autoTraderDesktopMinVersion() {
        return published("at-service.desktop.min-version");
    }

    /**
     * @return the pseudo accounts that have orders
     */
    @Override
    public synchronized IOperationResponse<Set<String>> fetchLivePseudoAccounts() {
        return OperationResponse.ok(null, new TreeSet<>(orders.keySet()));
    }

    @Override
    public synchronized IOperationResponse<Set<PlatformOrder>> readPlatformOrders(final String pseudoAccount) {
        return OperationResponse.ok(null, orders.getOrDefault(pseudoAccount, List.of()).stream()
                .map(o -> o.toBuilder().build()).collect(Collectors.toSet()));
    }

    @Override
    public synchronized IOperationResponse<Set<PlatformPosition>> readPlatformPositions(final String pseudoAccount) {
        return OperationResponse.ok(null, positionsOf(pseudoAccount));
    }

    /**
     * One EQUITY margin: the sum of |net quantity| x last price over the account's positions.
     */
    @Override
    public synchronized IOperationResponse<Set<PlatformMargin>> readPlatformMargins(final String pseudoAccount) {
        final double utilized = positionsOf(pseudoAccount).stream()
                .mapToDouble(p -> Math.abs(p.getNetQuantity()) * lastPrice(p)).sum();
        return OperationResponse.ok(null, Set.of(new PlatformMargin("EQUITY", utilized)));
    }

    /**
     * One holding for each NET position with a positive net quantity.
     */
    @Override
    public synchronized IOperationResponse<Set<PlatformHolding>> readPlatformHoldings(final String pseudoAccount) {
        return OperationResponse.ok(null, positionsOf(pseudoAccount).stream()
                .filter(p -> PositionCategory.NET.name().equals(p.getCategory()) && p.getNetQuantity() > 0)
                .map(p -> new PlatformHolding(p.getExchange(), p.getSymbol(), p.getNetQuantity()))
                .collect(Collectors.toSet()));
    }

    /**
     * Copies of the account's positions, pnl and mtm marked to the last fill price of their symbol.
     */
    private Set<PlatformPosition> positionsOf(final String pseudoAccount) {
        final Set<PlatformPosition> result = new HashSet<>();
        for (final PlatformPosition p : positions.getOrDefault(pseudoAccount, Map.of()).values()) {
            final double pnl = p.getSellValue() - p.getBuyValue() + p.getNetQuantity() * lastPrice(p);
            result.add(p.toBuilder().mtm(pnl).pnl(pnl).build());
        }
        return result;
    }

    private double lastPrice(final PlatformPosition position) {
        return lastPrices.get(symbolKey(position.getExchange(), position.getSymbol()));
    }

    private static String symbolKey(final String exchange, final String symbol) {
        return exchange + ":" + symbol;
    }

    private static IOperationResponse<String> published(final String property) {
        final String version = System.getProperty(property);
        return version == null ? OperationResponse.failed("Not published: " + property)
                : OperationResponse.ok(null, version);
    }
}

/*
 * Mirrors each live pseudo account's platform orders, positions, margins and, on some passes,
 * holdings into per-account CSV files under one output directory, plus a one-line summary per
 * account. init empties that directory once at startup. Each process call fetches the account
 * list, stores its size for getTotalAccounts, decides whether this pass includes holdings, then
 * runs the per-account pass. That pass calls the generic sync for each data kind and hands the
 * order and position responses on to writePortfolioStats. Failures are logged and shown in the
 * logs table instead of thrown, so one failing account or data kind does not stop the others.
 */
package com.welritia.autotrader.desktop.trading;

import ch.qos.logback.classic.Level;

import com.welritia.autotrader.api.IAutoTrader;
import com.welritia.autotrader.desktop.constants.FilePaths;
import com.welritia.autotrader.desktop.props.PropertiesCache;
import com.welritia.autotrader.desktop.ui.LogsTable;
import com.welritia.constants.trading.OrderStatus;
import com.welritia.constants.trading.PositionCategory;
import com.welritia.constants.trading.PositionState;
import com.welritia.data.model.common.IOperationResponse;
import com.welritia.tools.file.FileSystem;
import com.welritia.tools.trading.IPositionStateCalculator;
import com.welritia.trading.model.platform.IPlatformOrder;
import com.welritia.trading.model.platform.IPlatformPosition;
import com.welritia.trading.model.platform.PlatformHolding;
import com.welritia.trading.model.platform.PlatformMargin;
import com.welritia.trading.model.platform.PlatformOrder;
import com.welritia.trading.model.platform.PlatformPosition;
import com.welritia.trading.model.portfolio.Portfolio;
import com.opencsv.bean.HeaderColumnNameMappingStrategy;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.MalformedChunkCodingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Sync {
	private static final Logger log = LoggerFactory.getLogger(Sync.class);

	// sync holdings only at set frequencies
	private static final int HOLDING_SYNC_DIVISOR = 10;

	@Autowired
	private IAutoTrader autotrader;

	@Autowired
	private PropertiesCache props;

	@Autowired
	private LogsTable logs;

	/**
	 * Decides whether each position is open or closed; writePortfolioStats uses the result to
	 * bucket its counts.
	 */
	@Autowired
	private IPositionStateCalculator posStateCalc;

	// counter to track sync frequency for holdings
	private int counter = HOLDING_SYNC_DIVISOR;

	/**
	 * Runs once after injection. It removes stale per-account files so that files from accounts no
	 * longer live do not remain.
	 */
	@PostConstruct
	public void init() {
		// delete all output files on startup
		try {
			File outputDir = new File(getOutputDir());

			// listFiles returns null when the directory is missing or cannot be read, so that case
			// is skipped instead of failing.
			File[] list = outputDir.listFiles();

			if (list != null) {
				for (File file : list) {
					// Only plain files are removed; subdirectories and their contents are left
					// alone.
					if (!file.isDirectory()) {
						file.delete();

						log.debug("Deleted {}", file.toString());
					}
				}
			}
		} catch (Exception e) {
			String message = "Could not delete output files on startup: " + e.getMessage();

			log.error(message);

			logs.log(Level.ERROR, message);
		}
	}

	/**
	 * An early return on a failed fetch or an empty account list leaves counter and totalAccounts
	 * untouched. Otherwise counter is post-incremented and holdings are included when its old
	 * value is a multiple of ten. Because counter starts at ten, the first successful pass
	 * includes holdings (10 % 10 == 0), and later ones do so on the 11th, 21st and so on.
	 */
	public void process() {
		// get all live pseudo accounts

		IOperationResponse<Set<String>> response = autotrader.fetchLivePseudoAccounts();

		if (!response.success()) {
			String message = "Error while fetching live pseudo accounts for sync: " + response.getMessage();

			log.error(message);

			logs.log(Level.ERROR, message);

			return;
		}

		Collection<String> accounts = response.getResult();

		if (accounts == null || accounts.isEmpty()) {
			log.warn("No live pseudo accounts available for sync.");

			return;
		}

		// pseudo accounts of portfolios
		totalAccounts = accounts.size();

		// sync holding frequency

		boolean syncHoldings = ((counter++ % HOLDING_SYNC_DIVISOR) == 0);

		// sync portfolio offline data for each pseudo account
		accounts.forEach(acc -> process(acc, syncHoldings));
	}

	/**
	 * Orders and positions come first because their responses are reused by the summary. The
	 * margin and holding responses are only written out.
	 */
	private void process(final String acc, final boolean syncHoldings) {
		// sync orders, positions, margins, and holdings for portfolio

		IOperationResponse<? extends Set<PlatformOrder>> orders = sync(acc, FilePaths.ORDERS_FILE,
				pa -> autotrader.readPlatformOrders(pa), PlatformOrder.ORDER_CSV_STRATEGY,
				PlatformOrder.COMPARE_BY_PLATFORM_TIME);

		IOperationResponse<? extends Set<PlatformPosition>> positions = sync(acc, FilePaths.POSITIONS_FILE,
				pa -> autotrader.readPlatformPositions(pa), PlatformPosition.PLATFORM_CSV_STRATEGY,
				PlatformPosition.COMPARE_BY_CAT_EX_SYB_TYPE);

		sync(acc, FilePaths.MARGINS_FILE, pa -> autotrader.readPlatformMargins(pa), PlatformMargin.MARGIN_CSV_STRATEGY,
				PlatformMargin.COMPARE_BY_CATEGORY);

		// sync holdings only at set frequencies
		if (syncHoldings) {
			log.debug("Fetching holdings for: {}", acc);

			// A null comparator writes holdings in the set's own iteration order.
			sync(acc, FilePaths.HOLDINGS_FILE, pa -> autotrader.readPlatformHoldings(pa), PlatformHolding.HOLDING_CSV_STRATEGY,
					null);
		}

		// create summary
		writePortfolioStats(acc, orders, positions);

		log.debug("Sync completed for pseudo account: {}", acc);
	}

	/**
	 * Reads one data kind through the given reader and writes it as CSV on success. It returns the
	 * raw response, which may be null or failed, so callers can reuse it without reading again.
	 */
	private <T> IOperationResponse<? extends Set<T>> sync(final String pseudoAccount, final String file,
			final Function<String, IOperationResponse<? extends Set<T>>> reader,
			final HeaderColumnNameMappingStrategy<T> strategy, final Comparator<? super T> comparator) {
		String message = null;

		IOperationResponse<? extends Set<T>> response = null;

		try {
			response = reader.apply(pseudoAccount);

			if (response == null) {
				message = pseudoAccount + ": " + "Error while syncing portfolio: "
						+ "Null response received from server";
			} else if (response.success()) {
				writePortfolio(pseudoAccount, file, response.getResult(), strategy, comparator);
			} else {
				boolean ignore = false;

				// malformed chunked HTTP responses are logged only and not reported to the logs table
				if (response.getError() != null) {
					// indexOfType searches the whole cause chain and returns -1 when no
					// MalformedChunkCodingException is found. Such errors go only to the
					// application log.
					int index = ExceptionUtils.indexOfType(response.getError(), MalformedChunkCodingException.class);

					if (index != -1) {
						log.error("Sync error: {}", response.getMessage());

						ignore = true;
					}
				}

				if (!ignore) {
					message = pseudoAccount + ": " + "Error while syncing portfolio: " + response.getMessage();
				}
			}

		} catch (Exception e) {
			message = pseudoAccount + ": " + "Error while syncing portfolio: " + e.getMessage();
		}

		// encountered an error
		if (message != null) {
			log.error(message);

			logs.log(Level.ERROR, message);
		}

		// This is null when the reader threw or returned null; writePortfolioStats checks for that
		// case.
		return response;
	}

	/**
	 * A null result writes nothing, so the file from an earlier pass, if any, stays in place.
	 */
	private <T> void writePortfolio(final String pseudoAccount, final String file, final Set<T> portfolio,
			final HeaderColumnNameMappingStrategy<T> strategy, final Comparator<? super T> comparator) {
		if (portfolio == null) {
			return;
		}

		String filePath = prepareOutputFilePath(pseudoAccount, file);

		try {
			// convert portfolio to list and sort it if it has a comparator as well
			List<T> data = new ArrayList<>(portfolio);

			if (comparator != null) {
				// The set is copied to a list because sorting needs an ordered, mutable
				// collection.
				Collections.sort(data, comparator);
			}

			// The column headers and the field mapping come from the strategy passed in.
			FileSystem.writeCsv(filePath, data.iterator(), strategy);
		} catch (Exception e) {
			String message = "Error while writing portfolio data: " + e.getMessage();

			log.error(message);

			// The cause's message is logged separately because the outer message often only wraps
			// it.
			if (e.getCause() != null) {
				log.error("Internal error: {}", e.getCause().getMessage());
			}

			logs.log(Level.ERROR, message);
		}
	}

	/**
	 * Builds one comma-separated line of order and position totals. DAY-category positions go into
	 * one group and all other categories into the Net group.
	 */
	private void writePortfolioStats(final String pseudoAccount,
			final IOperationResponse<? extends Set<PlatformOrder>> orders,
			final IOperationResponse<? extends Set<PlatformPosition>> positions) {
		try {
			int totalOrders = 0;
			int openOrders = 0;
			int completeOrders = 0;
			int cancelledOrders = 0;
			int rejectedOrders = 0;
			int triggerPendingOrders = 0;
			float m2m = 0;
			float pnl = 0;
			float m2mNet = 0;
			float pnlNet = 0;
			int totalPositions = 0;
			int openPositions = 0;
			int closedPositions = 0;
			int totalOpenShortQty = 0;
			int totalOpenLongQty = 0;
			int totalPositionsNet = 0;
			int openPositionsNet = 0;
			int closedPositionsNet = 0;
			int totalOpenShortQtyNet = 0;
			int totalOpenLongQtyNet = 0;

			// orders

			if (orders != null && orders.success()) {
				// Positions are counted only inside this block, so a failed or null order result
				// also leaves every position total at zero.
				Set<PlatformOrder> ord = orders.getResult();

				if (ord != null) {
					for (PlatformOrder o : ord) {
						++totalOrders;

						OrderStatus status = o.getStatus();

						// An order with a null status, or with a status outside the five listed,
						// still adds to totalOrders but to no status count.
						if (status != null) {
							switch (status) {
							case CANCELLED:
								++cancelledOrders;

								break;

							case COMPLETE:
								++completeOrders;

								break;

							case OPEN:
								++openOrders;

								break;

							case REJECTED:
								++rejectedOrders;

								break;

							case TRIGGER_PENDING:
								++triggerPendingOrders;

								break;
							}
						}
					}

					// positions

					if (positions != null && positions.success()) {
						Set<PlatformPosition> pos = positions.getResult();

						// The state calculator needs the full order and position sets, which are
						// wrapped together here through unchecked casts to the interface types.
						if (pos != null) {
							// create portfolio to compute state
							Portfolio portfolio = Portfolio.builder().orders((Set<IPlatformOrder>) (Set<?>) ord)
									.positions((Set<IPlatformPosition>) (Set<?>) pos).build();

							for (PlatformPosition p : pos) {
								// Missing MTM or PnL values count as zero so the sums stay
								// defined.
								Float posMtm = (p.getMtm() == null) ? 0F : p.getMtm().floatValue();
								Float posPnl = (p.getPnl() == null) ? 0F : p.getPnl().floatValue();

								// state
								PositionState state = posStateCalc.calculate(p, portfolio);

								// category
								if (PositionCategory.DAY.name().equalsIgnoreCase(p.getCategory())) {
									// This branch is for DAY-category positions, matched
									// case-insensitively; a null or any other category falls to
									// the Net branch.
									++totalPositions;

									m2m += posMtm;
									pnl += posPnl;

									// state
									switch (state) {
									case CLOSED:
										++closedPositions;

										break;

									case OPEN:
										++openPositions;

										// long or short
										int net = p.getNetQuantity();

										// A positive net quantity counts as long; zero or negative
										// counts as short by absolute value. For example, -5 adds
										// 5 to the short total and 0 adds nothing.
										if (net > 0) {
											totalOpenLongQty += p.getNetQuantity();
										} else {
											totalOpenShortQty += Math.abs(p.getNetQuantity());
										}

										break;
									}
								} else {
									// Non-DAY positions fill the separate Net counters with the
									// same rules as the DAY branch.
									++totalPositionsNet;

									m2mNet += posMtm;
									pnlNet += posPnl;

									// state
									switch (state) {
									case CLOSED:
										++closedPositionsNet;

										break;

									case OPEN:
										++openPositionsNet;

										// long or short
										int net = p.getNetQuantity();

										if (net > 0) {
											totalOpenLongQtyNet += p.getNetQuantity();
										} else {
											totalOpenShortQtyNet += Math.abs(p.getNetQuantity());
										}

										break;
									}
								}
							}
						}
					}
				}
			}

			// The column order is fixed: account, DAY MTM and PnL, DAY position counts and
			// quantities, the six order counts, then the Net MTM, PnL, counts and quantities.
			String csv = String.join(",", pseudoAccount, Float.toString(m2m), Float.toString(pnl),
					Integer.toString(totalPositions), Integer.toString(openPositions),
					Integer.toString(closedPositions), Integer.toString(totalOpenShortQty),
					Integer.toString(totalOpenLongQty), Integer.toString(totalOrders), Integer.toString(openOrders),
					Integer.toString(completeOrders), Integer.toString(cancelledOrders),
					Integer.toString(rejectedOrders), Integer.toString(triggerPendingOrders), Float.toString(m2mNet),
					Float.toString(pnlNet), Integer.toString(totalPositionsNet),
					Integer.toString(openPositionsNet), Integer.toString(closedPositionsNet),
					Integer.toString(totalOpenShortQtyNet), Integer.toString(totalOpenLongQtyNet));

			String filePath = prepareOutputFilePath(pseudoAccount, FilePaths.PORTFOLIO_FILE);

			FileSystem.createNewFileIfMissing(filePath);

			FileSystem.writeLines(filePath, Arrays.asList(csv), Charset.defaultCharset());
		} catch (Exception e) {
			// Summary failures go only to the application log, not the logs table.
			log.error("Error while writting portfolio summary: {} - {}", pseudoAccount,

					e.getMessage());
		}
	}

	// utilities

	private final String getOutputDir() {
		return props.getIpcPath() + File.separator + FilePaths.OUTPUT_DIR;
	}

	private String prepareOutputFilePath(final String pseudoAccount, final String file) {
		// For example, account ABC and file name F give <ipcPath>/<OUTPUT_DIR>/ABC-F.
		return getOutputDir() + File.separator + pseudoAccount + "-" + file;
	}

	// stats

	private volatile int totalAccounts;

	/**
	 * The field is volatile, so readers on other threads see the value most recently stored by
	 * process.
	 */
	public int getTotalAccounts() {
		return totalAccounts;
	}

}

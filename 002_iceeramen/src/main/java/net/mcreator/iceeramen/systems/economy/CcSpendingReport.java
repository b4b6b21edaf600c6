/*
 * Builds a report of CC-paid purchases from ledger receipts, either for one player or for all
 * players. fromReceipts keeps only receipts that pass isCcPayment and wraps each one in a
 * Purchase. The constructor sorts the purchases, adds them into per-product and overall Totals
 * accumulators, and freezes the results as unmodifiable lists of ProductTotal. export then writes
 * these results as two CSV files into a newly created directory.
 */
package net.mcreator.iceeramen.systems.economy;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.mcreator.iceeramen.systems.economy.EconomyLedgerState.Receipt;
import net.mcreator.iceeramen.systems.economy.EconomyLedgerState.ReceiptKind;
import net.mcreator.iceeramen.systems.economy.EconomyLedgerState.ReceiptStatus;

/**
 * Point-in-time CC purchase analytics derived from ledger receipts.
 */
public final class CcSpendingReport {
  /**
   * One qualifying receipt. The product is derived by productCategory, and the bundle keeps the
   * receipt's raw detail. Because isCcPayment admits only COMPLETE and PENDING_DELIVERY receipts,
   * pendingDelivery being false means the receipt is complete.
   */
  public static final class Purchase {
    public final UUID playerId;
    public final UUID transactionId;
    public final String receiptKey;
    public final String product;
    public final String bundle;
    public final long quantity;
    public final long ccSpent;
    public final long occurredAt;
    public final boolean pendingDelivery;

    private Purchase(Receipt receipt) {
      this.playerId = receipt.actor;
      this.transactionId = receipt.transactionId;
      this.receiptKey = receipt.receiptKey;
      this.bundle = receipt.detail;
      this.product = CcSpendingReport.productCategory(receipt);
      this.quantity = receipt.amount;
      this.ccSpent = receipt.cost;
      this.occurredAt = receipt.createdAt;
      this.pendingDelivery = receipt.status == ReceiptStatus.PENDING_DELIVERY;
    }
  }

  /**
   * The buyers field counts distinct player ids, so a player who buys three times counts as one
   * buyer.
   */
  public static final class ProductTotal {
    public final String product;
    public final long purchases;
    public final long quantity;
    public final long ccSpent;
    public final int buyers;
    public final long pendingDeliveries;

    private ProductTotal(String product, Totals totals) {
      this.product = product;
      this.purchases = totals.purchases;
      this.quantity = totals.quantity;
      this.ccSpent = totals.ccSpent;
      this.buyers = totals.buyers.size();
      this.pendingDeliveries = totals.pendingDeliveries;
    }
  }

  /**
   * A mutable accumulator used only while the constructor runs, once per product and once for the
   * overall total.
   */
  private static final class Totals {
    long purchases;
    long quantity;
    long ccSpent;
    long pendingDeliveries;
    final Set<UUID> buyers = new HashSet<>();

    void add(Purchase purchase) {
      this.purchases++;
      // addExact throws ArithmeticException on long overflow, so building the report fails instead
      // of producing totals that have wrapped around.
      this.quantity = Math.addExact(this.quantity, purchase.quantity);
      this.ccSpent = Math.addExact(this.ccSpent, purchase.ccSpent);
      if (purchase.pendingDelivery)
        this.pendingDeliveries++;
      this.buyers.add(purchase.playerId);
    }
  }

  /**
   * A null playerId keeps every actor's receipts, while a non-null playerId keeps only the
   * receipts whose actor equals it.
   */
  static CcSpendingReport fromReceipts(Iterable<Receipt> receipts, UUID playerId) {
    List<Purchase> purchases = new ArrayList<>();
    for (Receipt receipt : receipts) {
      if ((playerId == null || playerId.equals(receipt.actor)) && isCcPayment(receipt))
        purchases.add(new Purchase(receipt));
    }
    return new CcSpendingReport(purchases);
  }

  private CcSpendingReport(List<Purchase> purchases) {
    // Receipt key breaks ties between equal timestamps, so purchases.csv has a stable row order.
    purchases.sort(Comparator.comparingLong((Purchase p) -> p.occurredAt).thenComparing(p -> p.receiptKey));
    this.purchases = Collections.unmodifiableList(purchases);
    Map<String, Totals> grouped = new HashMap<>();
    Totals all = new Totals();
    for (Purchase purchase : purchases) {
      grouped.computeIfAbsent(purchase.product, key -> new Totals()).add(purchase);
      all.add(purchase);
    }
    List<ProductTotal> products = new ArrayList<>();
    grouped.forEach((product, totals) -> products.add(new ProductTotal(product, totals)));
    // Products are sorted by CC spent, highest first, with ties ordered by product name. For
    // example, A=500, B=500 and C=900 gives the order C, A, B.
    products.sort(Comparator.comparingLong((ProductTotal p) -> p.ccSpent).reversed()
        .thenComparing(p -> p.product));
    this.products = Collections.unmodifiableList(products);
    // The overall row adds up every purchase and is kept separate from the per-product list.
    this.total = new ProductTotal("all", all);
  }

  /**
   * A receipt counts only if it succeeded, has positive cost and positive amount, and has status
   * COMPLETE or PENDING_DELIVERY. PURCHASE receipts then always qualify, GENERIC receipts qualify
   * only with a "normal-shop:" or "cc-consume:" key, and all other kinds are excluded.
   */
  private static boolean isCcPayment(Receipt receipt) {
    if (!receipt.successful || receipt.cost <= 0L || receipt.amount <= 0L
        || (receipt.status != ReceiptStatus.COMPLETE && receipt.status != ReceiptStatus.PENDING_DELIVERY))
      return false;
    if (receipt.kind == ReceiptKind.PURCHASE)
      return true;
    return receipt.kind == ReceiptKind.GENERIC
        && (receipt.receiptKey.startsWith("normal-shop:") || receipt.receiptKey.startsWith("cc-consume:"));
  }

  /**
   * Purchase receipts carry the bought quantity as a "_amount" suffix on the bundle name, which is
   * stripped to get the product; other receipts use their detail as the product name.
   */
  private static String productCategory(Receipt receipt) {
    // Example: amount 64 with detail "bundle_64" gives "bundle". A detail that does not end in
    // "_64" is returned unchanged.
    if (receipt.kind == ReceiptKind.PURCHASE) {
      String suffix = "_" + receipt.amount;
      if (receipt.detail.endsWith(suffix))
        return receipt.detail.substring(0, receipt.detail.length() - suffix.length());
    }
    return receipt.detail;
  }

  private final List<Purchase> purchases;
  private final List<ProductTotal> products;
  private final ProductTotal total;

  public List<Purchase> getPurchases() {
    return purchases;
  }

  public List<ProductTotal> getProducts() {
    return products;
  }

  public ProductTotal getTotal() {
    return total;
  }

  /** Writes two UTF-8 CSV files into a new run directory below reportsDirectory. */
  public Path export(Path reportsDirectory, Function<UUID, String> playerNames) throws IOException {
    Files.createDirectories(reportsDirectory);
    // createTempDirectory picks a unique name starting with "cc-spending-", so repeated exports
    // never overwrite earlier runs.
    Path directory = Files.createTempDirectory(reportsDirectory, "cc-spending-");
    try (BufferedWriter output = Files.newBufferedWriter(directory.resolve("products.csv"),
        StandardCharsets.UTF_8)) {
      output.write("product,purchases,quantity,cc_spent,unique_buyers,pending_deliveries\r\n");
      // Rows follow the constructor's order: highest CC spent first. The overall total is not
      // written.
      for (ProductTotal product : products)
        row(output, product.product, product.purchases, product.quantity, product.ccSpent,
            product.buyers, product.pendingDeliveries);
    }
    try (BufferedWriter output = Files.newBufferedWriter(directory.resolve("purchases.csv"),
        StandardCharsets.UTF_8)) {
      output.write("timestamp_utc,player_uuid,player_name,product,bundle,quantity,cc_spent,"
          + "delivery_status,transaction_uuid,receipt_key\r\n");
      // playerNames is called once per purchase, and a null name becomes an empty cell.
      for (Purchase purchase : purchases)
        row(output,
            purchase.occurredAt > 0L ? Instant.ofEpochMilli(purchase.occurredAt).toString() : "",
            purchase.playerId, playerNames.apply(purchase.playerId), purchase.product, purchase.bundle,
            purchase.quantity, purchase.ccSpent,
            purchase.pendingDelivery ? "pending_delivery" : "complete", purchase.transactionId,
            purchase.receiptKey);
    }
    return directory;
  }

  /**
   * Every cell is quoted, with embedded quotes doubled. A cell that starts with =, +, -, @, tab,
   * CR or LF gets a leading apostrophe so that spreadsheet programs read it as text rather than as
   * a formula.
   */
  private static void row(BufferedWriter output, Object... values) throws IOException {
    for (int index = 0; index < values.length; index++) {
      if (index > 0)
        output.write(',');
      String value = values[index] == null ? "" : values[index].toString();
      if (!value.isEmpty() && "=+-@\t\r\n".indexOf(value.charAt(0)) >= 0)
        value = "'" + value;
      output.write('"');
      output.write(value.replace("\"", "\"\""));
      output.write('"');
    }
    output.write("\r\n");
  }
}

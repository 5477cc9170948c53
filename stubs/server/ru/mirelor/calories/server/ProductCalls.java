package ru.mirelor.calories.server;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in server's calls for products (online search, ratings, barcodes), over a product
 * table it holds in memory:
 * - llllilll: the online search. Takes produkt (3 or more letters), client, date and old (the
 *   HMAC-SHA256 of client (or "null") + date keyed with hash, as Tools.getAndroidIDHmac256plusDate
 *   makes it);
 *   answers the products whose name holds the query (case and ё/е aside), best rated first, as
 *   lines name;proteins;fats;carbs;kcal;onlineId;gi;barcode split by CRLF, the whole sent as
 *   Base64 of its UTF-8 bytes (what Tools.decrypt reads). A wrong signature gets 403.
 * - lliiilil: rate=onlineId adds one to that product's rating; "OK", or 404 for an unknown id.
 * - llililll: the products MainBaseService posts (account if any, file myfile: lines
 *   name;proteins;fats;carbs;kcal;gi;barcode;), stored in the table (a known barcode updates its
 *   product); "OK".
 */
public class ProductCalls {

    public static class Product {
        public final int onlineId;
        public String name;
        public double proteins, fats, carbohydrates, calories;
        /** -1 when unknown. */
        public int gi;
        public String barcode;
        public int rating;
        /** The account that posted it, null for the table's own products. */
        public String account;

        Product(int onlineId, String name, double proteins, double fats, double carbohydrates,
                double calories, int gi, String barcode) {
            this.onlineId = onlineId;
            this.name = name;
            this.proteins = proteins;
            this.fats = fats;
            this.carbohydrates = carbohydrates;
            this.calories = calories;
            this.gi = gi;
            this.barcode = barcode;
        }
    }

    private static final Map<StubServer, ProductCalls> calls = new WeakHashMap<>();

    /** The product calls of a running server, to read what it holds. */
    public static synchronized ProductCalls of(StubServer server) {
        return calls.get(server);
    }

    private final List<Product> products = new ArrayList<>();
    private int nextId = 1;

    private ProductCalls() {
        add("Творог 5%", 17.2, 5, 1.8, 121, 30, "4600000000019");
        add("Творог 9%", 16.7, 9, 2, 159, 30, null);
        add("Творог обезжиренный", 16.5, 0.6, 1.3, 79, 30, null);
        add("Сырок творожный глазированный", 8.5, 27.8, 32, 407, 70, "4600000000026");
        add("Йогурт греческий 2%", 9.9, 2, 3.9, 73, 35, null);
        add("Кефир 2,5%", 2.9, 2.5, 4, 53, 15, "4600000000033");
        add("Ряженка 4%", 2.8, 4, 4.2, 67, 15, null);
        add("Гречневая крупа", 12.6, 3.3, 62.1, 313, 50, null);
        add("Овсяные хлопья", 12.3, 6.1, 59.5, 352, 55, "4600000000040");
        add("Рис круглозёрный", 7, 1, 77.3, 344, 70, null);
        add("Куриная грудка запечённая", 29.8, 3.6, 0, 153, -1, null);
        add("Индейка, филе", 19.2, 0.7, 0, 84, -1, null);
        add("Сельдь слабосолёная", 16.3, 10.7, 0, 161, -1, null);
        add("Банан сушёный", 3.9, 1.8, 88.3, 390, 65, null);
        add("Cottage cheese, lowfat 2%", 10.45, 2.27, 4.76, 81, 30, null);
        add("Greek yogurt, plain, nonfat", 10.19, 0.39, 3.6, 59, 35, null);
        add("Oats, rolled, dry", 13.15, 6.52, 67.7, 379, 55, null);
        add("Peanut butter, smooth", 22.5, 51, 22, 588, 14, null);
        add("Hummus", 7.9, 9.6, 14.3, 166, 6, null);
    }

    private Product add(String name, double proteins, double fats, double carbohydrates,
                        double calories, int gi, String barcode) {
        Product product = new Product(nextId++, name, proteins, fats, carbohydrates, calories, gi, barcode);
        products.add(product);
        return product;
    }

    static void register(StubServer server) {
        ProductCalls productCalls = new ProductCalls();
        synchronized (ProductCalls.class) {
            calls.put(server, productCalls);
        }
        server.register("llllilll", productCalls::search);
        server.register("lliiilil", productCalls::rate);
        server.register("llililll", productCalls::postBarcodes);
    }

    public synchronized Product findByBarcode(String barcode) {
        for (Product product : products) {
            if (barcode.equals(product.barcode)) return product;
        }
        return null;
    }

    public synchronized Product findById(int onlineId) {
        for (Product product : products) {
            if (product.onlineId == onlineId) return product;
        }
        return null;
    }

    private static String normal(String text) {
        return text.replace('ё', 'е').replace('Ё', 'Е').toLowerCase(Locale.ROOT);
    }

    private static String number(double value) {
        return new BigDecimal(String.valueOf(value)).stripTrailingZeros().toPlainString();
    }

    static String signature(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private synchronized StubServer.Response search(StubServer.Request request) {
        String query = request.get("produkt");
        String client = request.get("client"), date = request.get("date"), key = request.get("hash");
        try {
            // A device without an Android ID sends no client; the app signs "null" then.
            if (date == null || key == null
                    || !signature(key, String.valueOf(client) + date).equals(request.get("old"))) {
                return new StubServer.Response(403, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            return new StubServer.Response(403, "text/plain", new byte[0]);
        }
        List<Product> found = new ArrayList<>();
        if (query != null && query.trim().length() >= 3) {
            String wanted = normal(query.trim());
            for (Product product : products) {
                if (normal(product.name).contains(wanted)) found.add(product);
            }
        }
        found.sort(Comparator.comparingInt((Product p) -> -p.rating).thenComparing(p -> p.name));
        StringBuilder answer = new StringBuilder();
        for (Product product : found) {
            if (answer.length() > 0) answer.append("\r\n");
            answer.append(product.name.replace(';', ',')).append(';')
                    .append(number(product.proteins)).append(';')
                    .append(number(product.fats)).append(';')
                    .append(number(product.carbohydrates)).append(';')
                    .append(number(product.calories)).append(';')
                    .append(product.onlineId).append(';')
                    .append(product.gi == -1 ? "" : String.valueOf(product.gi));
            if (product.barcode != null) answer.append(';').append(product.barcode);
        }
        return StubServer.Response.text(Base64.getEncoder().encodeToString(
                answer.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private synchronized StubServer.Response rate(StubServer.Request request) {
        Product product;
        try {
            product = findById(Integer.parseInt(request.get("rate")));
        } catch (NumberFormatException e) {
            product = null;
        }
        if (product == null) return StubServer.Response.notFound();
        product.rating++;
        return StubServer.Response.text("OK");
    }

    private synchronized StubServer.Response postBarcodes(StubServer.Request request) {
        String account = request.get("account");
        String file = request.get("myfile");
        if (file == null) return StubServer.Response.text("ERROR");
        for (String line : file.split("\r\n")) {
            String[] parts = line.split(";", -1);
            if (parts.length < 7 || parts[0].trim().isEmpty()) continue;
            try {
                double proteins = Double.parseDouble(parts[1]), fats = Double.parseDouble(parts[2]);
                double carbohydrates = Double.parseDouble(parts[3]), calories = Double.parseDouble(parts[4]);
                int gi = Integer.parseInt(parts[5].trim());
                String barcode = parts[6].trim().isEmpty() ? null : parts[6].trim();
                Product product = barcode == null ? null : findByBarcode(barcode);
                if (product == null) product = add(parts[0].trim(), proteins, fats, carbohydrates, calories, gi, barcode);
                product.name = parts[0].trim();
                product.proteins = proteins;
                product.fats = fats;
                product.carbohydrates = carbohydrates;
                product.calories = calories;
                product.gi = gi;
                product.account = account;
            } catch (NumberFormatException e) {
                // a row that isn't numbers where numbers go is skipped
            }
        }
        return StubServer.Response.text("OK");
    }
}

package ru.mirelor.calories.server;

/**
 * The stand-in server's calls for products (online search, ratings, barcodes).
 */
class ProductCalls {
    static void register(StubServer server) {
    }
}

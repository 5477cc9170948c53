package ru.mirelor.calories.server;

/**
 * The stand-in server's calls for the profile (the promo check).
 */
class ProfileCalls {
    static void register(StubServer server) {
    }
}

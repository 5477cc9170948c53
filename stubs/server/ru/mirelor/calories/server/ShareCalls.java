package ru.mirelor.calories.server;

/**
 * The stand-in server's calls for sharing a day and the share screen.
 */
class ShareCalls {
    static void register(StubServer server) {
    }
}

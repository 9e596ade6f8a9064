package opencard.core.service;

// STAND-IN PLACEHOLDER (issue 2) for outside code; its issue finishes it
public class SmartCard
{
    public static boolean isStarted() { return false; }
    public static void start() { }
    public static void shutdown() { }
    public static SmartCard waitForCard(CardRequest req) { return null; }
    public CardService getCardService(Class clazz, boolean block) { return null; }
}

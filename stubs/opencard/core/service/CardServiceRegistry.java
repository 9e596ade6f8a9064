package opencard.core.service;

// STAND-IN PLACEHOLDER (issue 2) for outside code; its issue finishes it
public class CardServiceRegistry
{
    public static CardServiceRegistry getRegistry() { return new CardServiceRegistry(); }
    public void add(CardServiceFactory f) { }
}

package opencard.core.service;

// Stands in for the OpenCard Framework's CardServiceFactory: makes the service for a card, or null if not its card.
public abstract class CardServiceFactory
{
    protected abstract CardService getCardServiceInstance(Class clazz, SmartCard card);
}

package opencard.core.service;

// Stands in for the OpenCard Framework's CardService: a service bound to the card it was made for,
// talking to it over the card's channel.
public abstract class CardService
{
    private SmartCard theCard;

    protected void initialize(SmartCard card) { theCard = card; }

    public SmartCard getCard() { return theCard; }

    protected CardChannel getCardChannel() { return theCard.getChannel(); }
}

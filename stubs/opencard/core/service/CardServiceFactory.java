package opencard.core.service;

// STAND-IN PLACEHOLDER (issue 2) for outside code; its issue finishes it
public abstract class CardServiceFactory
{
}

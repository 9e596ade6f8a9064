package com.brilevel.token.client.pcsc;

import opencard.core.service.CardServiceFactory;

// PLACEHOLDER (issue 2): compiles and starts; its issue finishes it
public class BrilevelCardServiceFactory extends CardServiceFactory
{
}

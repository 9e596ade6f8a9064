package com.brilevel.token.client.pcsc;

import opencard.core.service.CardService;

// PLACEHOLDER (issue 2): compiles and starts; its issue finishes it
public class BrilevelCardService extends CardService
{
}

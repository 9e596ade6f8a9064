package com.brilevel.ltkm.ui;

import com.brilevel.ltkm.ConfigurationCatalog;

import java.awt.Frame;

// PLACEHOLDER (issue 2): compiles and starts; its issue finishes it
public class ConfigService
{
    public static void show(Frame owner, ConfigurationCatalog cat) { }
}

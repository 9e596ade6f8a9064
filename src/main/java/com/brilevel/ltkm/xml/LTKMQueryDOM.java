package com.brilevel.ltkm.xml;

import com.brilevel.ltkm.unitobjects.LTKMQuery;

// PLACEHOLDER (issue 2): compiles and starts; its issue finishes it
public class LTKMQueryDOM
{
    public static LTKMQuery processQueryInToRequest(String xml) { return null; }
}

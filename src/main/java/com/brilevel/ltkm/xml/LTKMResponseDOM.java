package com.brilevel.ltkm.xml;

import com.brilevel.ltkm.unitobjects.LTKMResponse;

import org.w3c.dom.Document;

// PLACEHOLDER (issue 2): compiles and starts; its issue finishes it
public class LTKMResponseDOM
{
    public LTKMResponseDOM(LTKMResponse rsp) { }
    public Document getDocument() { return null; }
}

package com.brilevel.ltkm.xml;

import com.brilevel.ltkm.unitobjects.LTKMResponseV2;

import org.w3c.dom.Document;

// PLACEHOLDER (issue 2): compiles and starts; its issue finishes it
public class LTKMResponseV2DOM
{
    public LTKMResponseV2DOM(LTKMResponseV2 rsp) { }
    public Document getDocument() { return null; }
}

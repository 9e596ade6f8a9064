package com.brilevel.ltkm.xml;

// PLACEHOLDER (issue 2): compiles and starts; its issue finishes it
public class LTKMExport_FilePrepProcess
{
    public LTKMExport_FilePrepProcess(String inFile, String outFile) { }
}

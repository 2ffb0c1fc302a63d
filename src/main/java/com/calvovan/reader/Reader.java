/*
 * Holds one static ReaderHelp instance, created when the class loads and shared by all callers.
 */
package com.calvovan.reader;

import com.rfid.transpacket.ReaderHelp;

public class Reader {
    public static ReaderHelp rrlib = new ReaderHelp();
}

/*
 * Declares a subclass that adds no members and keeps everything inherited from KLW_UH55EY1.
 */
package com.calvovan.reader;

public class KLW_UT05MS2 extends KLW_UH55EY1 {

}

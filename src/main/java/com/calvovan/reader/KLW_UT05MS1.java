/*
 * Declares a subclass that adds no members and keeps everything inherited from KLW_UH55EX1.
 */
package com.calvovan.reader;

public class KLW_UT05MS1 extends KLW_UH55EX1 {

}

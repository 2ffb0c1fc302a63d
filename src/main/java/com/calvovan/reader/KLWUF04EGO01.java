/*
 * Reuses KLW_UH55EX1 unchanged under another name and adds no behaviour.
 */
package com.calvovan.reader;

public class KLWUF04EGO01 extends KLW_UH55EX1 {
}

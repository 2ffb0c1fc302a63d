/*
 * Declares another subclass of KLW_UH55EX1 that adds no members of its own.
 */
package com.calvovan.reader;

public class KLW_UT55KM2 extends KLW_UH55EX1 {
}

/*
 * Adds nothing to KLW_UH55EX1; every call runs its inherited code.
 */
package com.calvovan.reader;

public class KLW_UH45EX1 extends KLW_UH55EX1 {
}

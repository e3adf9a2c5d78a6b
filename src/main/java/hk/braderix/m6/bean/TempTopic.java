/*
 * Declares an empty class with no fields or methods.
 */
package hk.braderix.m6.bean;

public class TempTopic {
}

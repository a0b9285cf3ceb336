/*
 * Empty class with no members or behaviour of its own.
 */
package jp.co.renrirex.playground;

public class DataBindingTriggerClass {}

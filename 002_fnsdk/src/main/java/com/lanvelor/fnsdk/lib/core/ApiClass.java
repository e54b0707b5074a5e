/*
 * Empty abstract base type for classes that ApiClassManager registers.
 */
package com.lanvelor.fnsdk.lib.core;

public abstract class ApiClass {
	
}

/*
 * Empty abstract base class; it declares no fields or methods.
 */
package com.lanvelor.fnsdk.lib.core;

public abstract class ApiCode {

}

/*
 * Concrete adapter whose body is empty, so it behaves exactly as FNAdapterDemo.
 */
package com.lanvelor.fnsdk.platform;

public class FNAdapter extends FNAdapterDemo {

}

/*
 * Concrete special-API adapter with an empty body, so it behaves exactly as FNSpecialAdapterDemo.
 */
package com.lanvelor.fnsdk.platform;

public class FNSpecialAdapter extends FNSpecialAdapterDemo {

}

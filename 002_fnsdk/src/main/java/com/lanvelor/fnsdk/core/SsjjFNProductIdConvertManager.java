/*
 * Maps store product IDs to converted IDs using a list read from assets. The list is parsed lazily
 * on the first convert and cached until reset clears it. IDs that are missing, or mapped to a
 * blank value, come back unchanged.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class SsjjFNProductIdConvertManager {
    private class ProductIdEntry {
        String productId;
        String convertedId;
        String remark;
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static SsjjFNProductIdConvertManager instance = new SsjjFNProductIdConvertManager();

    public static SsjjFNProductIdConvertManager getInstance() {
        return instance;
    }

    /**
     * Null means not loaded yet; an empty map means loaded but the file was missing, blank or had
     * no valid lines.
     */
    private Map<String, ProductIdEntry> productIdMap = null;

    public void reset() {
        this.productIdMap = null;
    }

    /**
     * asset下如果有fn_productid.list 则需要转换商品ID.<br>
     * fn_productid.list 文件格式示例如下：<br>
     * <br>
     * productId,convertedId,备注;<br>
     * productId,convertedId,备注;<br>
     * productId,convertedId,备注;<br>
     */
    private void loadProductIdList(Activity context) {
        // The map is created before the read so that even a missing file leaves it non-null, and
        // convert does not retry the load until reset.
        productIdMap = new HashMap<String, ProductIdEntry>();
        String fn_productid = SsjjFNUtility.readTextFromAssets(context,
                "fnres/game/fn_productid.list");
        // Parses only when there is some text and a comma after the first character; otherwise the
        // map stays empty.
        if (fn_productid != null && fn_productid.trim().length() > 0
                && fn_productid.indexOf(",") > 0) {
            LogUtil.i("found productId list");

            // Drops all whitespace and <br/> and turns full-width comma and semicolon into ASCII
            // ones, so remarks also lose their spaces.
            fn_productid = fn_productid.trim().replace("\n", "")
                    .replace("\r", "").replace("\t", "").replace(" ", "")
                    .replace("，", ",").replace("；", ";").replace("<br/>", "");

            // Example: "a,b,x;c,d;" gives a->b with remark x and c->d; the trailing empty piece is
            // dropped by split.
            String[] arrProductId = fn_productid.split(";");
            for (String s : arrProductId) {
                String[] arr = s.split(",");
                if (arr.length > 1 && arr[0] != null
                        && arr[0].trim().length() > 0 && arr[1] != null
                        && arr[1].trim().length() > 0) {
                    ProductIdEntry item = new ProductIdEntry();
                    item.productId = arr[0];
                    item.convertedId = arr[1];
                    if (arr.length > 2) {
                        item.remark = arr[2];
                    }
                    // A repeated productId overwrites the earlier entry, so the last line wins.
                    productIdMap.put(arr[0], item);
                } else {
                    LogUtil.i("productId list err: " + s);
                }
            }
        }
    }

    public String convert(Activity context, String productId) {
        String result = productId;

        if (productIdMap == null) {
            loadProductIdList(context);
        }

        // Reached only after loading, so productIdMap is non-null here; an empty list returns the
        // input as is.
        if (productIdMap.size() == 0) {
            return result;
        }

        ProductIdEntry item = productIdMap.get(productId);
        // A blank convertedId keeps the original ID; a null remark is logged as "null".
        if (item != null && item.convertedId != null
                && item.convertedId.trim().length() > 0) {
            result = item.convertedId;
            LogUtil.i("productId: " + productId + " -> " + result + " | "
                    + item.remark);
        }

        return result;
    }
}

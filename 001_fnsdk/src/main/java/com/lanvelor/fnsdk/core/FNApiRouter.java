/*
 * Routes string-named SDK calls from the host to the handlers in this class. Each handler checks
 * and unpacks SsjjFNParams, then hands the work to the share, pay, logging, update, image-picker,
 * cutout, event or permission managers. isFuncSupported answers whether a name is known, and
 * dispatch runs it: first an optional isHW special route, then a case-insensitive chain of name
 * checks, and finally FNShare as the last resort. Results reach the caller through
 * SsjjFNListener.onCallback, mostly with 0 for success and 1 for failure or missing input, and 2
 * for a user cancel in the pickers. Besides the name constants, the only shared state is the
 * cutout adapter created once when the class loads.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.cz.SsjjFNDjPayManager;
import com.lanvelor.fnsdk.core.entity.LoginData;
import com.lanvelor.fnsdk.core.listener.FNEventManager;
import com.lanvelor.fnsdk.core.share.FNShare;
import com.lanvelor.fnsdk.core.share.price.SharePriceManager;
import com.lanvelor.fnsdk.core.share.process.ShareManager;
import com.lanvelor.fnsdk.core.update.FNUpdateManager;
import com.lanvelor.fnsdk.core.util.cutout.AbsFNCutoutAdapter;
import com.lanvelor.fnsdk.core.util.cutout.CutoutUtils;
import com.lanvelor.fnsdk.core.util.permission.GrantHelper;
import com.lanvelor.fnsdk.core.util.permission.PermissionMgr;

import java.util.List;

final class FNApiRouter {
    /**
     * Public API names that both isFuncSupported and dispatch match ignoring case. The fields are
     * not final, so assigning a different string to one changes which name both methods accept. A
     * new API needs its constant, an entry in the isFuncSupported list and a branch in dispatch,
     * or the two methods will disagree about it.
     */
    public static String setConfigApi = "setConfig";
	public static String getShareUrlApi = "getShareUrl";
	public static String getInviteUrlApi = "getInviteUrl";
	public static String getPuzzleUrlApi = "getPuzzleUrl";
	public static String getShareDataApi = "getShareData";
	public static String uploadImageApi = "uploadImage";
	public static String checkImageApi = "checkImage";
	public static String reportIllegalImageApi = "reportIllegalImage";
	public static String upFCodeApi = "upFCode";
	public static String pickImageFromCameraApi = "pickImageFromCamera";
	public static String pickImageFromLocalApi = "pickImageFromLocal";
	public static String pickFileFromLocalApi = "pickFileFromLocal";
	public static String pickImageFromCropApi = "pickImageFromCrop";
	public static String loadShareConfigApi = "loadShareConfig";
	public static String createShareImageApi = "createShareImage";
	public static String getShareImageActionListApi = "getShareImageActionList";
	public static String getShareImageActionKeyListApi = "getShareImageActionKeyList";
	public static String mergeTextToImageApi = "mergeTextToImage";
    public static String getSharePriceConfigApi = "getSharePriceConfig";
    public static String opSharePriceApi = "opSharePrice";
    public static String getClickLinkFromBroswerApi = "getClickLinkFromBroswer";
    public static String djPayApi = "djPay";
    public static String djPayConfigApi = "djPayConfig";
    public static String djCheckOrderApi = "djCheckOrder";
    public static String djCheckOrderLoopApi = "djCheckOrderLoop";
    public static String djConfirmOrderApi = "djConfirmOrder";
    public static String djSetPayResultListenerApi = "djSetPayResultListener";
    public static String djGetHistoryOrdersApi = "djGetHistoryOrders";
    public static String tlogApi = "tlog";
    public static String tlogSetDebugApi = "tlogSetDebug";
    public static String tlogSetEnableApi = "tlogSetEnable";
    public static String checkUpdateApi = "checkUpdate";
    public static String logGiftCodeActiveApi = "logGiftCodeActive";
    public static String getIpInfoApi = "getIpInfo";
    public static String adaptCutoutApi = "adaptCutout";
    public static String hasCutoutApi = "hasCutout";
    public static String getStatusBarHeightApi = "getStatusBarHeight";
    public static String getCutoutSizeApi = "getCutoutSize";
    public static String addFNEventListenerApi = "addFNEventListener";
    public static String removeFNEventListenerApi = "removeFNEventListener";
    public static String notifyFNEventListenerApi = "notifyFNEventListener";
    public static String checkPermissionsApi = "checkPermissions";
    public static String getServerTimeApi = "getServerTime";

    /**
     * Created once at class load from CutoutUtils and shared by hasCutout, adaptCutout,
     * getStatusBarHeight and getCutoutSize, so all four ask the same adapter for the same
     * activity.
     */
    private static AbsFNCutoutAdapter cutoutAdapter = CutoutUtils.createCutoutAdapter();

    /**
     * Reports true when func matches one of the local names ignoring case, or else when FNShare
     * claims it; for example "DJPAY" matches djPayApi. A null or blank func fails the local check
     * and is then handed to FNShare to decide. The isHW special route used by dispatch is not
     * consulted here.
     */
    protected static boolean isFuncSupported(String func) {
        boolean supported = false;
        // Every name that dispatch handles locally must appear in this list; since supported
        // starts false, the |= here works as a plain assignment.
        supported |= containsIgnoreCase(func, setConfigApi , getShareUrlApi, getInviteUrlApi, getPuzzleUrlApi,
                getShareDataApi,uploadImageApi, checkImageApi, reportIllegalImageApi,
                upFCodeApi, pickImageFromCameraApi, pickImageFromLocalApi, pickFileFromLocalApi, pickImageFromCropApi,
                loadShareConfigApi, createShareImageApi, getShareImageActionListApi, getShareImageActionKeyListApi,
                mergeTextToImageApi, getSharePriceConfigApi, opSharePriceApi, getClickLinkFromBroswerApi,
                djPayApi, djPayConfigApi, djCheckOrderApi, djCheckOrderLoopApi, djConfirmOrderApi,
                djSetPayResultListenerApi, djGetHistoryOrdersApi,
                tlogApi, tlogSetDebugApi, tlogSetEnableApi, checkUpdateApi, logGiftCodeActiveApi,
                getIpInfoApi, adaptCutoutApi, hasCutoutApi, getStatusBarHeightApi, getCutoutSizeApi,
                checkPermissionsApi, getServerTimeApi,
                addFNEventListenerApi, removeFNEventListenerApi, notifyFNEventListenerApi
        );
        // 最后判断FNShare的接口是否支持
        if (!supported) {
            // Only consulted when no local name matched; any Throwable from FNShare is swallowed,
            // and the name is then treated as unsupported.
            try {
                supported |= FNShare.getInstance().isSurportFunc(func);
            } catch (Throwable e) {
            }
        }

        return supported;
    }

    /**
     * Returns true when some handler took the call, which does not mean the call succeeded; the
     * outcome still arrives later through listener. An unknown name returns false, and nothing in
     * this method calls the listener in that case.
     */
    protected static boolean dispatch(Activity activity, String func, SsjjFNParams params, SsjjFNListener listener) {
        boolean supported = false;

        // 查询是否为华为渠道的接口
        boolean isHW = params == null ? false : params.get("isHW", false);
        // With isHW set, the name gets the suffix HW, e.g. "djPay" becomes "djPayHW". If
        // SsjjFNSpecial supports that name, it runs instead and every local branch and FNShare are
        // skipped. Otherwise the normal chain below handles the plain name.
        if (isHW) {
            String funcHW = func + "HW";
            if (SsjjFNSpecial.getInstance().isSurportApi(funcHW)) {
                SsjjFNSpecial.getInstance().invoke(activity, funcHW, params, listener);
                return true;
            }
        }

        // Each handler runs before supported is set to true, so if one throws, supported stays
        // false and the FNShare fallback below still gets a chance at the same name.
        try {
            if (setConfigApi.equalsIgnoreCase(func)) {
                setConfigs(activity, params, listener);
                supported = true;
            } else if (getShareUrlApi.equalsIgnoreCase(func)) {
                // Branches that report through TLog wrap the listener in TLog.TLogListenerWrapper
                // with a number fixed per API. The other branches pass the caller's listener
                // unchanged.
                getShareUrl(activity, params, new TLog.TLogListenerWrapper(211, listener));
                supported = true;
            } else if (getInviteUrlApi.equalsIgnoreCase(func)) {
                getInviteUrl(activity, params, new TLog.TLogListenerWrapper(212, listener));
                supported = true;
            } else if (getPuzzleUrlApi.equalsIgnoreCase(func)) {
                getPuzzleUrl(activity, params, new TLog.TLogListenerWrapper(213, listener));
                supported = true;
            } else if (getShareDataApi.equalsIgnoreCase(func)) {
                // This branch reads params before the handler's own null check, so it guards
                // against null itself; the type value is also handed to the wrapper along with the
                // number.
                String type = params == null ? null : params.get("type");
                getShareData(activity, params, new TLog.TLogListenerWrapper(type, 214, listener));
                supported = true;
            } else if (uploadImageApi.equalsIgnoreCase(func)) {
                uploadImage(activity, params, new TLog.TLogListenerWrapper(201, listener));
                supported = true;
            } else if (checkImageApi.equalsIgnoreCase(func)) {
                checkImage(activity, params, listener);
                supported = true;
            } else if (reportIllegalImageApi.equalsIgnoreCase(func)) {
                reportIllegalImage(activity, params, listener);
                supported = true;
            } else if (upFCodeApi.equalsIgnoreCase(func)) {
                upFCode(activity, params, new TLog.TLogListenerWrapper(202, listener));
                supported = true;
            } else if (pickImageFromCameraApi.equalsIgnoreCase(func)) {
                pickImageFromCamera(activity, params, listener);
                supported = true;
            } else if (pickImageFromLocalApi.equalsIgnoreCase(func)) {
                pickImageFromLocal(activity, params, listener);
                supported = true;
            } else if (pickFileFromLocalApi.equalsIgnoreCase(func)) {
                pickFileFromLocal(activity, params, listener);
                supported = true;
            } else if (pickImageFromCropApi.equalsIgnoreCase(func)) {
                pickImageFromCrop(activity, params, listener);
                supported = true;
            } else if (loadShareConfigApi.equalsIgnoreCase(func)) {
                loadShareConfig(activity, params, new TLog.TLogListenerWrapper(221, listener));
                supported = true;
            } else if (createShareImageApi.equalsIgnoreCase(func)) {
                createShareImage(activity, params, new TLog.TLogListenerWrapper(222, listener));
                supported = true;
            } else if (getShareImageActionListApi.equalsIgnoreCase(func)) {
                getShareImageActionList(activity, params, listener);
                supported = true;
            } else if (getShareImageActionKeyListApi.equalsIgnoreCase(func)) {
                getShareImageActionKeyList(activity, params, listener);
                supported = true;
            } else if (mergeTextToImageApi.equalsIgnoreCase(func)) {
                mergeTextToImage(activity, params, new TLog.TLogListenerWrapper(223, listener));
                supported = true;
            } else if (getSharePriceConfigApi.equalsIgnoreCase(func)) {
                getSharePriceConfig(activity, params, new TLog.TLogListenerWrapper(226, listener));
                supported = true;
            } else if (opSharePriceApi.equalsIgnoreCase(func)) {
                opSharePrice(activity, params, new TLog.TLogListenerWrapper(227, listener));
                supported = true;
            } else if (getClickLinkFromBroswerApi.equalsIgnoreCase(func)) {
                getClickLinkFromBroswer(activity, params, listener);
                supported = true;
            } else if (djPayApi.equalsIgnoreCase(func)) {
                // The pay and order branches forward to SsjjFNDjPayManager through the helpers
                // below whose names end in 2, with no checks of their own.
                djPay2(activity, params, listener);
                supported = true;
            } else if (djPayConfigApi.equalsIgnoreCase(func)) {
                djPayConfig2(activity, params, listener);
                supported = true;
            } else if (djCheckOrderApi.equalsIgnoreCase(func)) {
                djCheckOrder2(activity, params, listener);
                supported = true;
            } else if (djCheckOrderLoopApi.equalsIgnoreCase(func)) {
                djCheckOrderLoop2(activity, params, listener);
                supported = true;
            } else if (djConfirmOrderApi.equalsIgnoreCase(func)) {
                djConfirmOrder2(activity, params, listener);
                supported = true;
            } else if (djSetPayResultListenerApi.equalsIgnoreCase(func)) {
                djSetPayResultListener2(activity, params, listener);
                supported = true;
            } else if (djGetHistoryOrdersApi.equalsIgnoreCase(func)) {
                djGetHistoryOrders2(activity, params, listener);
                supported = true;
            } else if (tlogApi.equalsIgnoreCase(func)) {
                tlog(activity, params, listener);
                supported = true;
            } else if (tlogSetDebugApi.equalsIgnoreCase(func)) {
                setTlogDebug(activity, params, listener);
                supported = true;
            } else if (tlogSetEnableApi.equalsIgnoreCase(func)) {
                setTlogEnable(activity, params, listener);
                supported = true;
            } else if (checkUpdateApi.equalsIgnoreCase(func)) {
                checkUpdate(activity, params, listener);
                supported = true;
            } else if (logGiftCodeActiveApi.equalsIgnoreCase(func)) {
                logGiftCodeActive(activity, params, listener);
                supported = true;
            } else if (getIpInfoApi.equalsIgnoreCase(func)) {
                getIpInfo(activity, params, listener);
                supported = true;
            } else if (hasCutoutApi.equalsIgnoreCase(func)) {
                // The cutout and event-listener branches return true straight away and so never
                // reach the FNShare fallback. If one of them throws, control goes to the catch
                // instead, supported is still false, and FNShare is asked.
                hasCutout(activity, params, listener);
                return true;
            } else if (adaptCutoutApi.equalsIgnoreCase(func)) {
                adaptCutout(activity, params, listener);
                return true;
            } else if (getStatusBarHeightApi.equalsIgnoreCase(func)) {
                getStatusBarHeight(activity, params, listener);
                return true;
            } else if (getCutoutSizeApi.equalsIgnoreCase(func)) {
                getCutoutSize(activity, params, listener);
                return true;
            } else if (addFNEventListenerApi.equalsIgnoreCase(func)) {
                addFNEventListener(activity, params, listener);
                return true;
            } else if (removeFNEventListenerApi.equalsIgnoreCase(func)) {
                removeFNEventListener(activity, params, listener);
                return true;
            } else if (notifyFNEventListenerApi.equalsIgnoreCase(func)) {
                notifyFNEventListener(activity, params, listener);
                return true;
            } else if (checkPermissionsApi.equalsIgnoreCase(func)) {
                checkPermissions(activity, params, listener);
                supported = true;
            } else if (getServerTimeApi.equalsIgnoreCase(func)) {
                getServerTime(activity, params, listener);
                supported = true;
            }
        } catch (Throwable e) {
            // The exception is only printed; this method makes no callback for it, so the caller
            // learns of it only through the return value.
            e.printStackTrace();
        }

        try {
            // Last resort for names no local branch took; FNShare's own invoke result becomes the
            // return value, and its exceptions are printed, leaving false.
            if (!supported && FNShare.getInstance().isSurportFunc(func)) {
                supported = FNShare.getInstance().invoke(activity, func, params, listener);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return supported;
    }

    /**
     * Copies every string entry through EnvConfig.setConfig and every object entry through
     * EnvConfig.setConfigObj, using the separate key lists that SsjjFNParams keeps for each kind.
     * The listener always gets code 0 with the same params, including when params is null and
     * nothing was stored.
     */
    private static void setConfigs(Activity activity, SsjjFNParams params, SsjjFNListener listener) {
        if (params != null) {
            List<String> keys = params.keys();
            if (keys != null && keys.size() > 0) {
                for (String key : keys) {
                    EnvConfig.setConfig(key, params.get(key));
                }
            }

            List<String> objKeys = params.objKeys();
            if (objKeys != null && objKeys.size() > 0) {
                for (String key : objKeys) {
                    EnvConfig.setConfigObj(key, params.getObj(key));
                }
            }
        }

        if (listener != null) {
            listener.onCallback(0, "succ", params);
        }
    }

	/**
	 * Passes all image inputs on to SsjjFNLogManager.uploadImage without checking which of
	 * imageData, imagePath or fileBuf is set. fileBuf is cast to byte[], so an object of another
	 * type under that key throws ClassCastException, which dispatch catches and prints before
	 * trying FNShare.
	 */
	private static void uploadImage(Activity activity, SsjjFNParams params, SsjjFNListener listener) {
		if (!checkParams(params, listener)) {
			return;
		}
		
		String imageData = params.get("imageData");
		String imagePath = params.get("imagePath");
		String fileName = params.get("fileName");
		byte[] fileBuf = (byte[])params.getObj("fileBuf");
		String imageType = params.get("imageType");
		String imageSize = params.get("imageSize");
		
		SsjjFNLogManager.getInstance().uploadImage(activity, imageData, imagePath, fileBuf, fileName, imageType, imageSize, listener);
	}

	private static void checkImage(Activity activity, SsjjFNParams params, SsjjFNListener listener) {
		if (!checkParams(params, listener)) {
			return;
		}
		
		String imageUrl = params.get("imageUrl");
		// Only null or empty is rejected here, so a whitespace-only imageUrl passes, unlike the
		// checkNotEmpty checks elsewhere. The failure callback gets an empty SsjjFNParams rather
		// than null.
		if(imageUrl == null || imageUrl.equals("")) {
			if (listener != null) {
				listener.onCallback(1, "imageUrl不能为空!", new SsjjFNParams());
			}
			return;
		}
		
		SsjjFNLogManager.getInstance().checkImage(activity, imageUrl, listener);
	}

	/**
	 * uid and imageUrl must be non-blank, and each failure returns code 1 with a message naming
	 * the key. type and reason are optional and are sent as empty strings when unusable.
	 */
	private static void reportIllegalImage(Activity activity, SsjjFNParams params, SsjjFNListener listener) {
		if (!checkParams(params, listener)) {
			return;
		}
		
		String uid = params.get("uid");
		if (!checkNotEmpty(uid, "uid", listener)) {
			return;
		}
		
		String imageUrl = params.get("imageUrl");
		if (!checkNotEmpty(imageUrl, "imageUrl", listener)) {
			return;
		}

		// 可选参数：举报类型，为空或不是数字时传空串
		String type = params.get("type");
		// The value only has to parse as an int and is then sent as the original string: "3" stays
		// "3", while "abc" or " 3" (Integer.valueOf does not trim) becomes "" with an error log.
		if (isBlank(type)) {
			type = "";
		} else {
			try {
				Integer.valueOf(type);
			} catch (Exception e) {
				LogUtil.e("举报类型不存在");
				type = "";
			}
		}

        String reason = params.get("reason");
        if (isBlank(reason)) {
            reason = "";
        }

        SsjjFNLogManager.getInstance().reportIllegalImage(activity, uid, imageUrl, type, reason, listener);
	}

	/**
	 * Builds LoginData from the whole params and asks for a URL tagged "share" with no invite
	 * type; a missing callbackInfo is passed on as null.
	 */
	private static void getShareUrl(Activity activity, SsjjFNParams params, SsjjFNListener listener) {
		if (!checkParams(params, listener)) {
			return;
		}

		LoginData loginData = new LoginData(params);
		String callbackInfo = params.get("callbackInfo");
		
		SsjjFNLogManager.getInstance().getShareUrl("share", null, loginData, callbackInfo, listener);
	}

	private static void getInviteUrl(Activity activity, SsjjFNParams params, SsjjFNListener listener) {
		if (!checkParams(params, listener)) {
			return;
		}

		// headImage is copied into loginData only when the key is present, so no null value is
		// ever put.
		LoginData loginData = new LoginData(params);
		String headImage = params.get("headImage");
		if (headImage != null) {
		    loginData.put("headImage", headImage);
        }
		String callbackInfo = params.get("callbackInfo");
		String inviteType = params.get("inviteType");

		
		// Same request as getShareUrl but tagged "invite" and carrying inviteType; getPuzzleUrl
		// uses "puzzle".
		SsjjFNLogManager.getInstance().getShareUrl("invite", inviteType, loginData, callbackInfo, listener);
	}

    private static void getPuzzleUrl(Activity activity, SsjjFNParams params, SsjjFNListener listener) {
        if (!checkParams(params, listener)) {
            return;
        }

        LoginData loginData = new LoginData(params);
        String headImage = params.get("headImage");
        if (headImage != null) {
            loginData.put("headImage", headImage);
        }
        // puzzleType travels inside LoginData rather than as its own argument, and is put only
        // when present; inviteType is still passed as the type argument.
        String puzzleType = params.get("puzzleType");
        if (puzzleType != null) {
            loginData.put("puzzleType", puzzleType);
        }
        String callbackInfo = params.get("callbackInfo");
        String inviteType = params.get("inviteType");


        SsjjFNLogManager.getInstance().getShareUrl("puzzle", inviteType, loginData, callbackInfo, listener);
    }

	/**
	 * Forwards the whole params; dispatch has already read the type key from them for the TLog
	 * wrapper.
	 */
	private static void getShareData(Activity activity, SsjjFNParams params, SsjjFNListener listener) {
		if (!checkParams(params, listener)) {
			return;
		}

        SsjjFNLogManager.getInstance().getShareData(params, listener);
	}
	
	/**
	 * Sends fCode together with LoginData built from the same params; a missing fCode is passed on
	 * as null without a check here.
	 */
	private static void upFCode(Activity activity, SsjjFNParams params, SsjjFNListener listener) {
		if (!checkParams(params, listener)) {
			return;
		}

		LoginData loginData = new LoginData(params);
		String fCode = params.get("fCode");
		
		SsjjFNLogManager.getInstance().upFCode(loginData, fCode, listener);
	}

	/**
	 * Requires non-null params, while outputPath inside them may be null and is handed on as is.
	 * The picker reports back through onPick with the path it wrote, which becomes outputPath in
	 * the result, or through onCancel with code 2 and an empty result.
	 */
	private static void pickImageFromCamera(final Activity activity, SsjjFNParams params, final SsjjFNListener listener) {
		if (!checkParams(params, listener)) {
			return;
		}

        String outputPath = params.get("outputPath");
        // One result object is created per call and captured by both callbacks, so onPick fills it
        // only for this request.
        final SsjjFNParams resultParams = new SsjjFNParams();
        FNImagePicker.getInstance().pickImageFromCamera(activity, outputPath, new FNImagePicker.FNImagePickerListener() {
            @Override
            public void onPick(String outputPath) {
                resultParams.put("outputPath", outputPath);
                if (listener != null) {
                    listener.onCallback(0, "成功", resultParams);
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCallback(2, "用户取消", resultParams);
                }
            }
        });
	}

	/**
	 * params is ignored, so unlike the camera variant this works with null params; success and
	 * cancel use the same 0 and 2 codes.
	 */
	private static void pickImageFromLocal(final Activity activity, SsjjFNParams params, final SsjjFNListener listener) {
        final SsjjFNParams resultParams = new SsjjFNParams();
        FNImagePicker.getInstance().pickImageFromLocal(activity, new FNImagePicker.FNImagePickerListener() {
            @Override
            public void onPick(String outputPath) {
                resultParams.put("outputPath", outputPath);
                if (listener != null) {
                    listener.onCallback(0, "成功", resultParams);
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCallback(2, "用户取消", resultParams);
                }
            }
        });
	}

    private static void pickFileFromLocal(final Activity activity, SsjjFNParams params, final SsjjFNListener listener) {
        final SsjjFNParams resultParams = new SsjjFNParams();
        String fileType = null;
        if (params != null) {
            fileType = params.get("fileType");
        }
        if (fileType == null || fileType.trim().length() == 0) {
            fileType = "*/*";
        }
        FNImagePicker.getInstance().pickFileFromLocal(activity, fileType, new FNImagePicker.FNImagePickerListener() {
            @Override
            public void onPick(String outputPath) {
                resultParams.put("outputPath", outputPath);
                if (listener != null) {
                    listener.onCallback(0, "成功", resultParams);
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCallback(2, "用户取消", resultParams);
                }
            }
        });
    }
	
	/**
	 * Requires non-null params; inputPath and outputPath are taken as given, and the crop settings
	 * are parsed leniently so bad numbers never fail the call.
	 */
	private static void pickImageFromCrop(final Activity activity, SsjjFNParams params, final SsjjFNListener listener) {
		if (!checkParams(params, listener)) {
			return;
		}
		

		String inputPath = params.get("inputPath");
		String outputPath = params.get("outputPath");

        FNImagePicker.CropOption option = new FNImagePicker.CropOption();
        // crop is true only for "true" in any case. The sizes read aspectW, aspectH, outputW and
        // outputH into the X and Y fields and fall back to 0 when missing or not an integer, e.g.
        // aspectW "16" gives 16 and "16.5" gives 0.
        option.crop = getBoolean(params, "crop");
        option.aspectX = getInt(params, "aspectW", 0);
        option.aspectY = getInt(params, "aspectH", 0);
        option.outputX = getInt(params, "outputW", 0);
        option.outputY = getInt(params, "outputH", 0);

        final SsjjFNParams resultParams = new SsjjFNParams();
        FNImagePicker.getInstance().pickImageFromCrop(activity, inputPath, outputPath, option, new FNImagePicker.FNImagePickerListener() {
            @Override
            public void onPick(String outputPath) {
                resultParams.put("outputPath", outputPath);
                if (listener != null) {
                    listener.onCallback(0, "成功", resultParams);
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCallback(2, "用户取消", resultParams);
                }
            }
        });
	}
	
	/**
	 * The share-image helpers from here to mergeTextToImage forward params and listener to
	 * ShareManager unchanged, so every check happens there.
	 */
	private static void createShareImage(Context ctx, SsjjFNParams params, SsjjFNListener listener) {
		ShareManager.getInstance().createShareImage(ctx, params, listener);
	}
	
	private static void loadShareConfig(Context ctx, SsjjFNParams params, SsjjFNListener listener) {
		ShareManager.getInstance().loadShareConfig(ctx, params, listener);
	}
	
	private static void getShareImageActionList(Context ctx, SsjjFNParams params, SsjjFNListener listener) {
		ShareManager.getInstance().getShareImageActionList(ctx, params, listener);
	}

    private static void getShareImageActionKeyList(Context ctx, SsjjFNParams params, SsjjFNListener listener) {
        ShareManager.getInstance().getShareImageActionKeyList(ctx, params, listener);
    }

	private static void mergeTextToImage(Context ctx, SsjjFNParams params, SsjjFNListener listener) {
		 ShareManager.getInstance().mergeTextToImage(ctx, params, listener);
	}

    /**
     * Share-price calls go to SharePriceManager; the opSharePrice name is routed to
     * initOrStopSharePrice.
     */
    private static void getSharePriceConfig(Context ctx, SsjjFNParams params, SsjjFNListener listener) {
        SharePriceManager.getInstance().getSharePriceConfig(ctx, params, listener);
    }

    private static void opSharePrice(Context ctx, SsjjFNParams params, SsjjFNListener listener) {
        SharePriceManager.getInstance().initOrStopSharePrice(ctx, params, listener);
    }

    /**
     * With no listener there is nobody to tell, so it returns at once. The link comes from the
     * Intent stored as an object under "intent". A missing or non-Intent object, or a null or
     * empty link, gives code 1 "no data", and a found link is returned under "link" with code 0.
     */
    private static void getClickLinkFromBroswer(Context ctx, SsjjFNParams params, SsjjFNListener listener) {
        if (listener == null) {
            return;
        }

        SsjjFNParams callbackParams = new SsjjFNParams();
        Intent intent = null;
        Object obj = params.getObj("intent");
        if (obj != null && obj instanceof Intent) {
            intent = (Intent) obj;
        }
        if (intent == null) {
            listener.onCallback(1, "no data", callbackParams);
            return;
        }

        String link = ShareManager.getInstance().getClickLink(intent);
        if (link == null || link.length() == 0) {
            listener.onCallback(1, "no data", callbackParams);
        } else {
            callbackParams.put("link", link);
            listener.onCallback(0, "has data", callbackParams);
        }
    }


    /**
     * Passes straight through to SsjjFNDjPayManager; the same holds for each helper down to
     * djGetHistoryOrders2.
     */
    private static void djPay2(Context ctx, SsjjFNParams params, SsjjFNListener listener) {
        SsjjFNDjPayManager.getInstance().djPay(ctx, params, listener);
    }

    private static void djPayConfig2(Context ctx, SsjjFNParams params, SsjjFNListener listener) {
        SsjjFNDjPayManager.getInstance().djPayConfig(ctx, params, listener);
    }

    private static void djCheckOrder2(Context ctx, SsjjFNParams params, SsjjFNListener listener) {
        SsjjFNDjPayManager.getInstance().djCheckOrder(ctx, params, listener);
    }

    private static void djCheckOrderLoop2(Context ctx, SsjjFNParams params, SsjjFNListener listener) {
        SsjjFNDjPayManager.getInstance().djCheckOrderLoop(ctx, params, listener);
    }

    private static void djConfirmOrder2(Context ctx, SsjjFNParams params, SsjjFNListener listener) {
        SsjjFNDjPayManager.getInstance().djConfirmOrder(ctx, params, listener);
    }

    private static void djSetPayResultListener2(Context ctx, SsjjFNParams params, SsjjFNListener listener) {
        SsjjFNDjPayManager.getInstance().djSetPayResultListener(ctx, params, listener);
    }

    private static void djGetHistoryOrders2(Context ctx, SsjjFNParams params, SsjjFNListener listener) {
        SsjjFNDjPayManager.getInstance().djGetHistoryOrders(ctx, params, listener);
    }


    /**
     * debug defaults to false when the key is absent. The callback echoes params with code 0, or
     * code 1 when params is null.
     */
    private static void setTlogDebug(Context ctx, SsjjFNParams params, SsjjFNListener listener) {
        String errorMsg = null;

        if (params != null) {
            boolean bDebug = params.get("debug", false);
            TLog.setTLogDebug(bDebug);
        } else {
            errorMsg = "params不能为null";
        }

        if (listener != null) {
            if (errorMsg == null) {
                listener.onCallback(0, "succ", params);
            } else {
                listener.onCallback(1, errorMsg, params);
            }
        }
    }

    /**
     * enable defaults to true, so an empty but non-null params turns logging on.
     */
    private static void setTlogEnable(Context ctx, SsjjFNParams params, SsjjFNListener listener) {
        String errorMsg = null;

        if (params != null) {
            boolean bEnable = params.get("enable", true);
            TLog.setTLogEnable(bEnable);
        } else {
            errorMsg = "params不能为null";
        }

        if (listener != null) {
            if (errorMsg == null) {
                listener.onCallback(0, "succ", params);
            } else {
                listener.onCallback(1, errorMsg, params);
            }
        }
    }

    /**
     * Picks one of three TLog.log forms from the params, and fails with code 1 when neither a
     * positive code nor both id and position are given. The listener gets the original params back
     * either way.
     */
    private static void tlog(Context ctx, SsjjFNParams params, SsjjFNListener listener) {
        String errorMsg = null;

        if (params != null) {
            int code = params.get("code", -1);
            String value = params.get("value");
            String id = params.get("id");
            String position = params.get("position");
            long happenTime = params.get("happenTime", -1l);

            // A positive code wins over id and position: if code is above 0 and an id is also set,
            // only the code form is logged. Both value and happenTime may be missing, with
            // happenTime then -1.
            if (code > 0) {
                // 需要传入原始Code值
                TLog.log(code, value, happenTime);
            } else if (!isBlank(id) && !isBlank(position)) {
                // 传入原始的id与position进行上报
                long startTime = params.get("startTime", -1l);
                long endTime = params.get("endTime", -1l);
                int happenCount = params.get("happenCount", 0);

                // The duration form needs both times above 0, e.g. startTime 1000 and endTime 2000
                // with happenCount 3. If either is missing, it defaults to -1 and the value form
                // with happenTime is used instead.
                if (startTime > 0 && endTime > 0) {
                    TLog.log(id, position, startTime, endTime, happenCount);
                } else {
                    TLog.log(id, position, value, happenTime);
                }

            } else {
                errorMsg = "缺少参数或参数错误，具体请看文档";
            }
        } else {
            errorMsg = "params不能为null";
        }

        if (listener != null) {
            if (errorMsg == null) {
                listener.onCallback(0, "succ", params);
            } else {
                listener.onCallback(1, errorMsg, params);
            }
        }
    }

    /**
     * A non-Activity context gets a toast and no callback. forceNormalUpdate is true only when
     * focusUseNormalUpdate is "true" in any case; any other value, or null params, leaves it
     * false.
     */
    private static void checkUpdate(Context ctx, SsjjFNParams params, SsjjFNListener listener) {
        if (!(ctx instanceof Activity)) {
            Toast.makeText(ctx, "必须传入Activity的Context", Toast.LENGTH_LONG).show();
            return;
        }

        boolean forceNormalUpdate = false;
        if (params != null && "true".equalsIgnoreCase(params.get("focusUseNormalUpdate"))) {
            forceNormalUpdate = true;
        }

        FNUpdateManager.getInstance().checkUpdate((Activity) ctx, forceNormalUpdate, listener);
    }


    /**
     * uid, roleId, roleName and giftCode must be non-empty. A missing one shows a toast and
     * returns without calling listener, and null params do nothing at all. serverId, serverName
     * and roleLevel may be null and are passed on as they are.
     */
    private static void logGiftCodeActive(Activity activity, SsjjFNParams params, SsjjFNListener listener) {
        if (!(activity instanceof Activity)) {
            Toast.makeText(activity, "必须传入Activity的Context", Toast.LENGTH_LONG).show();
            return;
        }
        if(params != null) {
            String uid = params.get("uid");
            String roleId = params.get("roleId");
            String roleName = params.get("roleName");
            String serverId = params.get("serverId");
            String serverName = params.get("serverName");
            String roleLevel = params.get("roleLevel");
            String giftCode = params.get("giftCode");
            if (TextUtils.isEmpty(uid)){
                Toast.makeText(activity, "uid不能为空", Toast.LENGTH_LONG).show();
                return;
            }
            if (TextUtils.isEmpty(roleId)){
                Toast.makeText(activity, "roleId不能为空", Toast.LENGTH_LONG).show();
                return;
            }
            if (TextUtils.isEmpty(roleName)){
                Toast.makeText(activity, "roleName不能为空", Toast.LENGTH_LONG).show();
                return;
            }
            if (TextUtils.isEmpty(giftCode)){
                Toast.makeText(activity, "giftCode不能为空", Toast.LENGTH_LONG).show();
                return;
            }

            // The log upload always happens first. The special route below is an extra step, taken
            // only when SsjjFNSpecial reports support for it, and its result is only logged.
            SsjjFNLogManager.getInstance().logGiftCodeActive(uid, roleId, roleName, serverId, serverName, roleLevel, giftCode, listener);

            if(SsjjFNSpecial.getInstance().isSurportApi("4399GiftcodeUpload")) {
                SsjjFNParams giftCodeParams = new SsjjFNParams();
                giftCodeParams.put("4399_param_giftcode_value", giftCode);
                giftCodeParams.put("4399_param_giftcode_roleName", roleName);
                giftCodeParams.put("4399_param_giftcode_serverId", serverId);
                SsjjFNSpecial.getInstance().invoke(activity, "4399GiftcodeUpload", giftCodeParams, new SsjjFNListener() {
                    @Override
                    public void onCallback(int code, String msg, SsjjFNParams result) {
                        // On this route code 1 is treated as success and every other code as
                        // failure; the outcome never reaches the caller's listener.
                        if (code == 1){
                            LogUtil.i("sy上传激活码成功");
                        }else {
                            LogUtil.i("sy上传激活码失败");
                        }
                    }
                });
            }
        }
    }

    /**
     * Null params, a missing ip or an empty ip all become "", so SsjjFNLogManager.getIpInfo never
     * receives null from here.
     */
    private static void getIpInfo(Activity activity, SsjjFNParams params, SsjjFNListener listener) {
        String ip = "";
        if (params != null) {
            ip = params.get("ip");
            if (TextUtils.isEmpty(ip)){
                ip = "";
            }
        }

        SsjjFNLogManager.getInstance().getIpInfo(activity, ip, listener);
    }


    /**
     * Without a listener the query is skipped. The answer is the code itself: 0 when the adapter
     * reports a cutout and 1 when it does not, with a null result params and an empty message.
     */
    private static void hasCutout(Activity activity, SsjjFNParams params, SsjjFNListener listener) {
        if (listener == null) {
            return;
        }

        listener.onCallback(cutoutAdapter.hasCutout(activity) ? 0 : 1, "", null);
    }

    /**
     * Applies the shared adapter to the activity. The listener is never called, so callers get no
     * completion signal.
     */
    private static void adaptCutout(Activity activity, SsjjFNParams params, SsjjFNListener listener) {
        cutoutAdapter.adaptCutout(activity);
    }

    /**
     * Height is returned as a decimal string, e.g. 72 becomes "72", together with the cutout
     * direction from CutoutUtils.
     */
    private static void getStatusBarHeight(Activity activity, SsjjFNParams params, SsjjFNListener listener) {
        if (listener == null) {
            return;
        }

        SsjjFNParams fnParams = new SsjjFNParams();
        fnParams.put("statusBarHeight", cutoutAdapter.getStatusBarHeight(activity) + "");
        fnParams.put("direction", CutoutUtils.getCutoutDirection(activity));
        listener.onCallback(0, "", fnParams);
    }

    /**
     * Index 0 of the adapter's array is reported as width and index 1 as height, both as strings.
     * The same int array is also put as the object cutoutSize for callers that want numbers.
     */
    private static void getCutoutSize(Activity activity, SsjjFNParams params, SsjjFNListener listener) {
        if (listener == null) {
            return;
        }

        SsjjFNParams fnParams = new SsjjFNParams();
        int[] cutoutSize = cutoutAdapter.getCutoutSize(activity);
        fnParams.put("width", cutoutSize[0] + "");
        fnParams.put("height", cutoutSize[1] + "");
        fnParams.putObj("cutoutSize", cutoutSize);
        fnParams.put("direction", CutoutUtils.getCutoutDirection(activity));
        listener.onCallback(0, "", fnParams);
    }

    /**
     * eventName is split on '|' so one listener can subscribe to several events, e.g. "login|pay"
     * registers it under "login" and "pay". A blank eventName fails with code 1.
     */
    private static void addFNEventListener(Activity activity, SsjjFNParams params, SsjjFNListener listener) {
        if (!checkParams(params, listener)) {
            return;
        }

        String eventName = params.get("eventName");
        if (!checkNotEmpty(eventName, "eventName", listener)) {
            return;
        }

        LogUtil.i("addFNEventListener: " + eventName);

        String[] names = eventName.split("\\|");
        FNEventManager.getInstance().addObserver(names, listener);
    }

    /**
     * Removal is by listener object, so the caller must pass the same instance it registered; the
     * boolean result is only logged.
     */
    private static void removeFNEventListener(Activity activity, SsjjFNParams params, SsjjFNListener listener) {
        if (listener == null) {
            return;
        }

        boolean ret = FNEventManager.getInstance().removeObserver(listener);
        LogUtil.i("removeFNEventListener: " + ret);
    }

    /**
     * The whole params, not only eventName, is handed to observers of that name. No splitting is
     * done here, so eventName goes to FNEventManager exactly as given.
     */
    private static void notifyFNEventListener(Activity activity, SsjjFNParams params, SsjjFNListener listener) {
        if (!checkParams(params, listener)) {
            return;
        }

        String eventName = params.get("eventName");
        if (!checkNotEmpty(eventName, "eventName", listener)) {
            return;
        }

        LogUtil.i("notifyFNEventListener, eventName=" + eventName);

        FNEventManager.getInstance().notifyAll(eventName, params);
    }

    /**
     * Public, unlike the other handlers. A null listener only logs; a null activity or params
     * fails with code 1 and a null result.
     */
    public static void checkPermissions(final Activity activity, SsjjFNParams params, final SsjjFNListener listener) {
        if (listener == null) {
            LogUtil.e("Listener can not be null!");
            return;
        }
        if (activity == null) {
            LogUtil.e("Activity can not be null!");
            listener.onCallback(1, "Activity can not be null!", null);
            return;
        }
        if (params == null) {
            LogUtil.e("SsjjFNParams can not be null!");
            listener.onCallback(1, "SsjjFNParams can not be null!", null);
            return;
        }

        String[] permissions = null;
        // An object under "permissions" that is not a String[] makes the cast throw; that is
        // swallowed, so the string form below is tried.
        try {
            permissions = (String[]) params.getObj("permissions");
        } catch (Exception e) {
        }
        // The string form is '|'-separated, e.g. "A|B" becomes two entries, and an empty array
        // object also falls back to it. If no array was found and the string is empty, the call
        // fails with code 1; an empty array with an empty string is passed on as it is.
        if (permissions == null || permissions.length == 0) {
            String temps = params.get("permissions");
            if (!TextUtils.isEmpty(temps)) {
                permissions = temps.split("\\|");
            }
        }

        if (permissions == null) {
            listener.onCallback(1, "param \"permissions\" should be type of \"String[]\" or \"String\"", null);
            return;
        }

        // Each dialog text falls back to its default when the key is missing or empty. The custom
        // request dialog is shown unless needShowCustomRequestDialog is "false" in any case.
        final String title = getParamOrDefault(params, "title", "权限申请");
        final String rationale = getParamOrDefault(params, "msg", "为保证游戏正常运行，请开启相应权限，否则可能会影响游戏的正常运行。");
        final String btnCancel = getParamOrDefault(params, "btnCancelTxt", "取消");
        final String btnOk = getParamOrDefault(params, "btnOkTxt", "设置");
        final boolean needShowCustomRequestDialog = !getParamOrDefault(params, "needShowCustomRequestDialog", "true").equalsIgnoreCase("false");

        // GrantHelper supplies the dialog texts and receives the result. Callbacks go to the
        // caller's listener: code 0 with the granted array, or code 1 with the denied ones.
        GrantHelper helper = new GrantHelper() {
            @Override
            public void onGranted(String[] permissions) {
                SsjjFNParams resultParams = new SsjjFNParams();
                resultParams.putObj("permissions", permissions);
                listener.onCallback(0, "Request permissions success.", resultParams);
            }

            @Override
            public void onDenied(String[] permissions) {
                SsjjFNParams resultParams = new SsjjFNParams();
                String permissionsText = "";
                // The denied list is joined with '|', e.g. [A, B] gives "A|B", so it splits back
                // the same way as the request string. It is stored as a string and as the array,
                // both under the key "permissions".
                for (int i = 0; i < permissions.length; i++) {
                    permissionsText += permissions[i];
                    if (i != permissions.length - 1) {
                        permissionsText += '|';
                    }
                }

                resultParams.putObj("permissions", permissions);
                resultParams.put("permissions", permissionsText);
                listener.onCallback(1, "Request permissions failed.", resultParams);
            }

            @Override
            public String title(String[] permissions) {
                return title;
            }

            @Override
            public String rationale(String[] permissions) {
                return rationale;
            }

            @Override
            public String btnCancel() {
                return btnCancel;
            }

            @Override
            public String btnOk() {
                return btnOk;
            }

            @Override
            public boolean needShowCustomRequestDialog() {
                return needShowCustomRequestDialog;
            }
        };
        PermissionMgr.getInstance().checkPermissions(activity, permissions, helper);
    }


    /**
     * Null and empty both count as missing, while whitespace-only text is kept. params must not be
     * null, which checkPermissions has already ensured before calling this.
     */
    private static String getParamOrDefault(SsjjFNParams params, String key, String defaultValue) {
        String value = params.get(key);
        if (TextUtils.isEmpty(value)) {
            LogUtil.i("Request permission: Key[" + key + "]" + "is empty");
            value = defaultValue;
        }
        return value;
    }

    /**
     * The listener is stored in SsjjFNLogManager before the time is read. Only a time above 0
     * triggers callbackServerTime here; with 0 or less, this method makes no callback and the
     * listener stays stored in SsjjFNLogManager.
     */
    private static void getServerTime(Activity activity, SsjjFNParams params, SsjjFNListener listener) {
        SsjjFNLogManager.getInstance().setGetServerTimeListener(listener);
        long serverTime = SsjjFNLogManager.getInstance().getServerTime();
        // 服务器时间大于0才立即回调
        if (serverTime > 0) {
            SsjjFNLogManager.getInstance().callbackServerTime();
        }
    }




    /**
     * Whitespace-only text such as "  " counts as blank, and so does null.
     */
    private static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Only null is rejected. The failure callback uses code 1 and a null result, which listeners
     * must tolerate.
     */
    private static boolean checkParams(SsjjFNParams params, SsjjFNListener listener) {
        if (params == null) {
            String msg = "ERR：params = null";
            LogUtil.e(msg);
            if (listener != null) {
                listener.onCallback(1, "参数 params 不能为空", null);
            }
            return false;
        }

        return true;
    }

    /**
     * Rejects null, empty and whitespace-only values with code 1 and a message naming the key,
     * e.g. a blank eventName reports that parameter by name.
     */
    private static boolean checkNotEmpty(String value, String key, SsjjFNListener listener) {
        if (isBlank(value)) {
            String msg = "参数[" + key + "]不能为空";
            LogUtil.e(msg);
            if (listener != null) {
                listener.onCallback(1, msg, null);
            }
            return false;
        }

        return true;
    }

    /**
     * A null, empty or whitespace-only src never matches, even when a target is identical. A null
     * target is simply not matched, because equalsIgnoreCase returns false for null.
     */
    private static boolean containsIgnoreCase(String src, String... targets) {
        if (src == null || src.trim().length() <= 0 || targets == null || targets.length <= 0) {
            return false;
        }

        for (String s : targets) {
            if (src.equalsIgnoreCase(s)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only "true" in any case gives true; null, empty or any other text gives false. params must
     * not be null.
     */
    private static boolean getBoolean(SsjjFNParams params, String key) {
        String s = params.get(key);
        boolean value = false;
        try {
            if (s != null && s.length() > 0) {
                value = s.equalsIgnoreCase("true");
            }
        } catch (NumberFormatException e) {
            // 转换错误，不处理
        }

        return value;
    }

    /**
     * Returns defaultV when the key is missing, empty or not a whole number, e.g. "12" gives 12
     * while "1e3" or " 12" gives defaultV. params must not be null.
     */
    private static int getInt(SsjjFNParams params, String key, int defaultV) {
        String s = params.get(key);
        int value = defaultV;
        try {
            if (s != null && s.length() > 0) {
                value = Integer.valueOf(s);
            }
        } catch (NumberFormatException e) {
            // 转换错误，不处理
        }

        return value;
    }
}

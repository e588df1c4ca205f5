/*
 * Lists, fetches and deletes inventory items. getInventories builds a paged query with optional
 * type and unreceived filters. The id-based calls validate a long array and join it into the path;
 * when validation fails they report INVALID_ARGUMENT to the listener without sending.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class InventoryApi {
	
	/**
	 * アイテムの一覧を取得します。
	 * @param page ページ番号
	 * @param reqIpp 1ページあたりの取得件数
	 * @param onlyUnreceivedItem trueの場合は未受取のインベントリアイテムのみ取得します。
	 * @param type 1つだけ取得タイプを指定したい場合に使用します。負数を指定した場合は除外されます。
	 * @param types 取得タイプを指定したい場合に使用します。複数指定の場合に使います。負数を指定した場合は除外されます。
	 * @param listener 成功時のレスポンスを受け取るCallback
	 */
	public static void getInventories(final int page, final int reqIpp,
			boolean onlyUnreceivedItem, int type, final int[] types, final ResponseListener listener) {
		
		final StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/inventories");
		
		// page
		urlBuilder.append("?page=").append(page);
		
		// ipp
		urlBuilder.append("&ipp=").append(reqIpp);
		
		// type
		if (types != null && types.length > 0) {
			// types takes priority over type whenever it is non-empty. If any entry is negative,
			// the whole type filter is dropped and type is not used as a fallback: types {1,2}
			// adds a comma-joined &type= list, while types {1,-1} adds no type parameter.
			if (!containsNegative(types)) {
				urlBuilder.append("&type=").append(TextCodec.joinInts(types, ","));
			}
		} else if (type >= 0) {
			// Reached only when types is null or empty; a single type of 0 or more is sent, so
			// type -1 sends no filter.
			urlBuilder.append("&type=").append(type);
		}

		// unreceived filter
		if (!onlyUnreceivedItem) {
			// Only false is sent explicitly; true adds no parameter.
			urlBuilder.append("&only_unreceived=false");
		}
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		req.send(new CookedResponseDelegate(listener));
	}
	
	public static void getInventoryItems(long[] inventoryItemIds, final ResponseListener listener) {
		try {
			ArgValidator.validateLongArray(inventoryItemIds);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		
		final StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/inventories");
		urlBuilder.append("/").append(TextCodec.joinLongs(inventoryItemIds, ","));
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		// Method code 0 is set explicitly here, while getInventories leaves the field at its
		// default.
		req.httpMethod = 0;
		req.send(new CookedResponseDelegate(listener));
	}
	
	/**
	 * 指定したインベントリアイテムを削除します。
	 * @param inventoryItemIds 削除するインベントリアイテムIDの配列
	 * @param listener 成功時のレスポンスを受け取るCallback
	 */
	public static void deleteInventoryItems(long[] inventoryItemIds, ResponseListener listener) {
		try {
			ArgValidator.validateLongArray(inventoryItemIds);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		
		final StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/inventories");
		urlBuilder.append("/").append(TextCodec.joinLongs(inventoryItemIds, ","));
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		// Deletion uses method code 2 on the same path that getInventoryItems reads.
		req.httpMethod = 2;
		
		req.send(new CookedResponseDelegate(listener));
	}
	
	private static boolean containsNegative(int[] values) {
		for(int v: values) {
			if (v < 0) {
				return true;
			}
		}

		return false;
	}
}

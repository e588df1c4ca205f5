/*
 * Requests the items of a normal lot product for a product id and quantity, and passes the
 * server's answer to callback.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class NormalLotProductApi {
    private static final String TAG = NormalLotProductApi.class.getSimpleName();

    /**
     * 通常くじの提供アイテム一覧を取得する
     *
     * @param productId 商品ID
     * @param quantity 購入数
     * @param callback コールバック
     */
    public static void getNormalLotItems(final int productId,
                                         final int quantity,
                                         final ResponseListener callback
    ) {
        // construct request
        StringBuilder sb = new StringBuilder();
        // Example: product 7 and quantity 10 give
        // /v1/normal_lot_product/normal_lot_items/7?quantity=10.
        sb.append("/v1/normal_lot_product/").append("normal_lot_items/")
            .append(productId);
        sb.append("?quantity=").append(quantity);

        SakashoRequest request = new SakashoRequest();
        request.apiPath = sb.toString();

        // go
        request.send(new CookedResponseDelegate(callback));
    }


    private NormalLotProductApi() {
    }
}

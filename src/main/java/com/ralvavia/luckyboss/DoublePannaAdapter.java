/*
 * Feeds double pannas to PannaAdapter by rewriting each one as a SinglePannaData, with its number
 * under the single_pana key, so the parent adapter needs no change for them; the order of the list
 * is kept.
 */
package com.ralvavia.luckyboss;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * PannaAdapter over double pannas: each one is shown and keyed by its number, as single pannas are.
 */
public class DoublePannaAdapter extends PannaAdapter {

    public DoublePannaAdapter(List<DoublePannaActivity.DoublePannaData> pannasList, OnBidAmountChangedListener listener) {
        super(asPannas(pannasList), listener);
    }

    /**
     * Static because it runs inside the super call, before the adapter exists; a JSONException
     * from put is rethrown unchecked, since the constructor cannot go on without the list.
     */
    private static List<SinglePannaActivity.SinglePannaData> asPannas(List<DoublePannaActivity.DoublePannaData> pannasList) {
        List<SinglePannaActivity.SinglePannaData> pannas = new ArrayList<>();
        try {
            for (DoublePannaActivity.DoublePannaData panna : pannasList) {
                pannas.add(new SinglePannaActivity.SinglePannaData(new JSONObject()
                        .put("id", panna.id).put("single_pana", panna.doublePanna).put("value", panna.value)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return pannas;
    }
}

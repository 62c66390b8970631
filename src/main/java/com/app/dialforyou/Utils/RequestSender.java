package com.app.dialforyou.Utils;

import android.content.Context;

import com.a.a.a.l;
import com.a.a.o;
import com.a.a.t;
import com.app.call_for_user.MyApplicationAcra;

import java.util.HashMap;
import java.util.Map;

public class RequestSender {

    private static final String TAG = "b";

    /**
     * params must hold at least three entries, in order: key, destination_number, username. An
     * empty array throws at once. One or two entries fail when the parameter map is built.
     */
    public static void sendRequest(Context context,String url,final String[] params,final ResponseListener listener) throws Exception {
        if (params.length==0){
            throw new Exception();
        }

        l req = new l(1,url,new o.b_2<String>(){

            @Override
            public void a(String response) {
                listener.onResponse(response);
            }
        }, new o.a_2() {

            @Override
            public void a(t error) {
                listener.onError(error);
            }
        }){
            @Override
            protected Map<String, String> l() {
                Map<String,String> map = new HashMap<>();
                map.put("key",params[0]);
                map.put("destination_number",params[1]);
                map.put("username",params[2]);
                return map;
            }

        };

        req.a(new com.a.a.e(20000, 1, 1.0F));
        MyApplicationAcra.getInstance().addToRequestQueue(req);
}

}

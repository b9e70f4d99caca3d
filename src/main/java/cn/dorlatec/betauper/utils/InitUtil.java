/*
 * A process-wide singleton that keeps the application Context and sends an init request carrying a
 * token through the network service. The reply arrives asynchronously through an HttpObserver. On
 * a successful response it logs the returned config and stores "isDone" as true through MkvUtil;
 * an unsuccessful code or a transport failure is only logged.
 */
package cn.dorlatec.betauper.utils;

import android.content.Context;
import android.util.Log;

import cn.dorlatec.betauper.bean.HttpResponse;
import cn.dorlatec.betauper.bean.InitResponse;
import cn.dorlatec.betauper.net.INetworkService;
import cn.dorlatec.network.NetworkManager;
import cn.dorlatec.network.observer.HttpObserver;

public class InitUtil {

    private final String TAG = InitUtil.class.getSimpleName();
    private static final InitUtil instance = new InitUtil();
    /**
     * Stays null until init is called.
     */
    public Context context;

    private InitUtil() {}

    public static InitUtil getInstance() {
        return instance;
    }

    public InitUtil init(Context context, String token)
    {
        this.context = context;

        MkvUtil mkvUtil = MkvUtil.getInstance();
        INetworkService service = NetworkManager.createService(INetworkService.class);
        // The request is only started here, and init returns before it completes, so "isDone" may
        // still be unset when the caller continues.
        service.init(token).compose(NetworkManager.<HttpResponse<InitResponse>>applySchedulers(new HttpObserver<HttpResponse<InitResponse>>() {
            @Override
            public void onSuccess(HttpResponse<InitResponse> response) {
              if (response.isSuccess())
              {
                  InitResponse initConfig = response.getData();
                  Log.d(TAG,"[Betauper] NetworkManager init Response >>>>>>>>>>>> "+ initConfig.toString());

                  mkvUtil.encode("isDone",true);

              }
              else
              {
                  Log.e(TAG,"[Betauper] NetworkManager init Fail >>>>>>>>>>>> [" + response.getCode() + "]" + response.getMessage());
              }
            }

            @Override
            public void onFailure(Throwable e) {
                Log.e(TAG,"[Betauper] NetworkManager init fail: " + e.getMessage());
                e.printStackTrace();
            }
        }));

        return this;
    }

}

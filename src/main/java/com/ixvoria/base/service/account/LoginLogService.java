/*
 * Persists login log entries through LoginLogRepository and fills in a log's location from the
 * IpLookClient. The configured app code and the log's ip are passed to the client. When the lookup
 * succeeds, the non-empty country, region and city parts are joined into one string. Every failure
 * is logged and swallowed, so fillLocation hands back the same log object whether a location was
 * found or not.
 */
package com.ixvoria.base.service.account;

import com.ixvoria.base.bean.utils.IpLookResultBean;
import com.ixvoria.base.client.utils.IpLookClient;
import com.ixvoria.base.entity.account.LoginLog;
import com.ixvoria.base.repository.BaseRepository;
import com.ixvoria.base.repository.account.LoginLogRepository;
import com.ixvoria.base.service.BaseService;
import com.ixvoria.utils.ClientUtils;
import com.ixvoria.utils.StringUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class LoginLogService extends BaseService<LoginLog> {

    /**
     * When the property is unset, the value defaults to an empty string and is passed to the
     * client as it is.
     */
    @Value("${ixvoria.ipLookAppCode:}")
    private String ipLookAppCode;

    @Autowired
    private LoginLogRepository repository;

    @Autowired
    private IpLookClient ipLookClient;

    @Override
    protected BaseRepository<LoginLog> getRepository() {
        return repository;
    }

    /**
     * Sets the location of the log's ip (country, region and city); a failed lookup leaves it
     * empty.
     */
    public LoginLog fillLocation(LoginLog loginLog) {
        try {
            // The ip travels as a one-entry parameter map built by ClientUtils.getPara.
            IpLookResultBean result = ipLookClient.getAddress(ipLookAppCode, ClientUtils.getPara("ip", loginLog.getIp()));
            // Only a result with code 0 and non-null data is used. Anything else leaves the
            // location untouched and logs a warning.
            if (result != null && result.getCode() == 0 && result.getData() != null) {
                StringBuilder location = new StringBuilder();
                // The parts are joined with no separator, and null or empty parts are skipped. For
                // example, country "A", an empty region and city "C" give "AC".
                for (String part : new String[]{result.getData().getCountry(), result.getData().getRegion(), result.getData().getCity()}) {
                    if (!StringUtils.isEmpty(part)) {
                        location.append(part);
                    }
                }
                // If all three parts are empty, the location is set to an empty string rather than
                // left unchanged.
                loginLog.setLocation(location.toString());
            } else {
                logger.warn("ip lookup gave no location for " + loginLog.getIp());
            }
        } catch (Exception e) {
            // Any exception is caught, including runtime ones from the client, so a lookup problem
            // never reaches the caller or its transaction.
            logger.warn("ip lookup failed for " + loginLog.getIp() + ": " + e.getMessage());
        }
        return loginLog;
    }
}

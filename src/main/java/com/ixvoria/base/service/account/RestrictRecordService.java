/*
 * Keeps one restriction record per type and identity pair, found by matching both properties.
 * increase advances the count and may set the restricted-until deadline. isRestricted compares
 * that deadline with the current time, and clear resets both values. A record is never deleted: a
 * restriction that has run out is reset by the next increase.
 */
package com.ixvoria.base.service.account;

import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.entity.account.RestrictRecord;
import com.ixvoria.base.repository.BaseRepository;
import com.ixvoria.base.repository.account.RestrictRecordRepository;
import com.ixvoria.base.service.BaseService;
import com.ixvoria.utils.ClientUtils;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Counts failures per identity (Constants.RESTRICT_TYPE_*); at the maximum count the identity is
 * restricted for the lock time, in seconds. A restriction ends when its lock time has passed.
 */
@Service
@Transactional
public class RestrictRecordService extends BaseService<RestrictRecord> {

    @Autowired
    private RestrictRecordRepository repository;

    @Override
    protected BaseRepository<RestrictRecord> getRepository() {
        return repository;
    }

    /**
     * Returns null when no record exists for the pair.
     */
    private RestrictRecord find(int type, String identity) {
        return findOneByProperties(ClientUtils.getPara("type", type, "identity", identity));
    }

    /**
     * A restriction holds only strictly before its deadline, so it has ended at the deadline's
     * exact millisecond. A null record or a null deadline counts as not restricted.
     */
    private static boolean isRestricted(RestrictRecord record, Date now) {
        return record != null && record.getRestrictedUntil() != null && now.before(record.getRestrictedUntil());
    }

    /**
     * Counts one more failure; true while the identity is restricted.
     */
    public boolean increase(int type, String identity, int maxCount, int lockTime) throws ErrorMessage {
        // One timestamp serves both for setting the deadline and for the final check, so a lock
        // that is set here is reported as active in the same call.
        Date now = new Date();
        RestrictRecord record = find(type, identity);
        if (record == null) {
            record = new RestrictRecord();
            record.setType(type);
            record.setIdentity(identity);
        } else if (record.getRestrictedUntil() != null && !isRestricted(record, now)) {
            // A record whose restriction has expired starts counting from zero again. With
            // maxCount 3 after an expired lock, the next failure gives a count of 1, not 4.
            record.setCount(0);
            record.setRestrictedUntil(null);
        }
        // While a restriction is active, each further failure still raises the count but does not
        // move the deadline.
        record.setCount(record.getCount() + 1);
        // Example with maxCount 3 and lockTime 60: the third failure sets the deadline to now +
        // 60000 ms, and the call returns true. Multiplying by 1000L keeps large lock times from
        // overflowing int.
        if (record.getRestrictedUntil() == null && record.getCount() >= maxCount) {
            record.setRestrictedUntil(new Date(now.getTime() + lockTime * 1000L));
        }
        // The check runs on the record that save returns, i.e. the stored state.
        return isRestricted(save(record), now);
    }

    public boolean isRestricted(int type, String identity) {
        return isRestricted(find(type, identity), new Date());
    }

    /**
     * Resets the count and the deadline but keeps the record. It does nothing when no record
     * exists.
     */
    public void clear(int type, String identity) throws ErrorMessage {
        RestrictRecord record = find(type, identity);
        if (record != null) {
            record.setCount(0);
            record.setRestrictedUntil(null);
            save(record);
        }
    }
}

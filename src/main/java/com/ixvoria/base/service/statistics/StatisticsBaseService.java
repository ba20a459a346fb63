/*
 * Keeps per-identity statistics rows, one per duration type and current period. Subclasses name
 * the identity property, list the identities and define how a row is incremented.
 * increase(identity, ...) finds or creates the day, week, month and year rows in that order and
 * passes each to the subclass increment, while createAllStatistics makes sure rows exist for every
 * identity.
 */
package com.ixvoria.base.service.statistics;

import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.config.Constants;
import com.ixvoria.base.entity.statistics.StatisticsBase;
import com.ixvoria.base.service.BaseService;
import com.ixvoria.utils.ClientUtils;
import com.ixvoria.utils.StringUtils;
import com.ixvoria.utils.ValidateUtils;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

public abstract class StatisticsBaseService<T extends StatisticsBase> extends
		BaseService<T> {

	public abstract String getIdentityName();

	public abstract List<?> getIdentities();

	public ErrorMessage createAllStatistics(int durationType) {
		List<?> identities = getIdentities();
		// No identities yields a fresh ErrorMessage, the same value returned on success; the loop
		// stops at the first failing identity and returns its error.
		if (ValidateUtils.isEmpty(identities)) {
			return new ErrorMessage();
		}

		for (Object identity : identities) {
			try {
				createStatistics(durationType, identity);
			} catch (ErrorMessage e) {
				e.printStackTrace();
				return e;
			}
		}
		return new ErrorMessage();
	}

	public T createStatistics(int durationType, Object identity)
			throws ErrorMessage {

		// The period string for the current date and the duration type keys the row; an empty
		// result aborts with ERR_INVALID_ID.
		String durationStr = StringUtils.getDurationStr(durationType,
				new Date());
		if (StringUtils.isEmpty(durationStr)) {
			throw new ErrorMessage(ErrorMessage.ERR_INVALID_ID);
		}

		T entity = null;

		// A failed lookup is only printed, so it falls through to creating a new row.
		try {
			entity = findOneByProperties(ClientUtils.getPara(
					getIdentityName(), identity, "type", durationType,
					"timeDuration", durationStr));
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if (entity != null) {
			return entity;
		}

		try {
			entity = getEntityClass().newInstance();
			entity.setType(durationType);
			entity.setTimeDuration(durationStr);
			// The setter is looked up among the concrete entity class's own declared methods,
			// named set plus the capitalized identity name, with a parameter type equal to
			// identity's runtime class; a mismatch or a null identity raises an exception that is
			// wrapped in ErrorMessage.
			Method method = entity.getClass().getDeclaredMethod(
					"set" + StringUtils.capitalize(getIdentityName()),
					identity.getClass());
			method.invoke(entity, identity);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ErrorMessage(e);
		}

		return save(entity);
	}

	public void increase(Object identity, int statisticsType)
			throws ErrorMessage {
		int[] durationTypes = { Constants.STATISTICS_DURATION_TYPE_DAY, Constants.STATISTICS_DURATION_TYPE_WEEK,
				Constants.STATISTICS_DURATION_TYPE_MONTH, Constants.STATISTICS_DURATION_TYPE_YEAR };

		for (int durationType : durationTypes) {
			T entity = createStatistics(durationType, identity);
			increase(entity, statisticsType);
		}
	}

	public abstract void increase(T entity, int statisticsType)
			throws ErrorMessage;

}

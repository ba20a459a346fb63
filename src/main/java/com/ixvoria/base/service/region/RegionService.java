/*
 * Maintains a hierarchy of regions whose level is encoded in their codes. initRegions upserts
 * configured regions by zero-padded code, then calls fillInfo, which walks down from the top,
 * finding each region's children by code pattern and setting superior, full name and level.
 * printConfig dumps every stored region as YAML-style entries and geocodes missing coordinates
 * through the Baidu map client. regionNumbers, the configured number of levels, bounds both the
 * padding and the recursion depth.
 */
package com.ixvoria.base.service.region;

import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.bean.baidu.map.BaiduMapGeoResult;
import com.ixvoria.base.bean.region.RegionBean;
import com.ixvoria.base.bean.region.RegionConfigBean;
import com.ixvoria.base.client.baidu.map.BaiduMapClient;
import com.ixvoria.base.entity.region.Region;
import com.ixvoria.base.repository.BaseRepository;
import com.ixvoria.base.repository.region.RegionRepository;
import com.ixvoria.base.service.BaseService;
import com.ixvoria.utils.ClientUtils;
import com.ixvoria.utils.StringUtils;
import com.ixvoria.utils.ValidateUtils;

import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service
public class RegionService extends BaseService<Region> {

	/**
	 * Number of levels in the hierarchy, default 3; codes are padded to the length of level
	 * regionNumbers - 1, and fillInfo stops at this level.
	 */
	@Value("${ixvoria.region.numberlen:3}")
	private int regionNumbers;

	@Value("${ixvoria.region.baidumap.key:YOUR_BAIDU_MAP_KEY}")
	private String baiduMapKey;

	@Autowired
	private RegionRepository repository;

	@Autowired
	private RegionConfigBean config;

	@Autowired
	private BaiduMapClient baiduMapClient;

	@Override
	protected BaseRepository<Region> getRepository() {
		return repository;
	}

	@Override
	public Region processEntityAndSave(Map<String, Object> params,
									   Region entity, Object... idSets) throws ErrorMessage {
		// Id resolution must succeed and the entity must have a superior before any other
		// processing, so a top-level region cannot be added here.
		ErrorMessage msg = checkAndSetIds(params, entity, idSets);
		if (!msg.isOk()) {
			throw msg;
		}

		Region superior = entity.getSuperior();
		if (superior == null) {
			throw new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, "superior is null");
		}

		msg = processEntity(params, entity);
		if (!msg.isOk()) {
			throw msg;
		}

		// Full name is cleared and level reset to -1 instead of keeping values from the request.
		entity.setFullName(null);
		entity.setLevel(-1);
		if (entity.getLevel() >= regionNumbers) {
			throw new ErrorMessage(ErrorMessage.ERR_INVALID_PARA, "Cannot add child to last level");
		}
		entity = save(entity);
		return entity;
	}

	private String fillEnd(String code, String fillChar) {
		return fillEnd(code, fillChar, regionNumbers - 1);
	}

	/**
	 * Appends fillChar until code reaches the length StringUtils gives for the level; longer codes
	 * come back unchanged. The two-argument form pads to the deepest level.
	 */
	private String fillEnd(String code, String fillChar, int level) {
		int targetLen = StringUtils.getRegionLevelLength(level);
		while (code.length() < targetLen) {
			code += fillChar;
		}
		return code;
	}

	public void initRegions() throws ErrorMessage {

		for (RegionConfigBean.Region region : config.getRegions()) {
			// Config codes may be short; padding with '0' to full length gives the stored key, so
			// rerunning updates existing rows instead of duplicating them.
			String realCode = fillEnd(region.getCode(), "0");
			Region entity = findOneByProperties(ClientUtils.getPara(
					"code", realCode));
			if (entity == null) {
				entity = new Region();
			}
			entity.setCode(realCode);
			entity.setName(region.getName());
			entity.setLatitude(region.getLatitude());
			entity.setLongitude(region.getLongitude());
			entity.setLevel(StringUtils.getRegionLevel(realCode));
			entity = save(entity);
		}
		// Links are rebuilt for all stored regions after the upsert.
		fillInfo();
	}

	public void printConfig() throws ErrorMessage {

		StringBuilder builder = new StringBuilder();

		for (Region entity : findAll()) {
			RegionBean region = new RegionBean();
			BeanUtils.copyProperties(entity, region);

			// Only regions lacking a coordinate are geocoded, by full name; any failure is logged
			// or printed and the entry is still written with whatever coordinates it has.
			if (region.getLatitude() == null || region.getLongitude() == null) {
				try {
					String resultStr = baiduMapClient.geoCode(baiduMapKey, region.getFullName());
					BaiduMapGeoResult result = objMap.readerFor(BaiduMapGeoResult.class).readValue(resultStr);
					// A status of 0 is taken as success; other statuses log the returned message.
					if (result.getStatus() == 0) {
						region.setLatitude(result.getResult().getLocation().getLat());
						region.setLongitude(result.getResult().getLocation().getLng());
					} else {
						logger.error("baidu geo failed with:" + result.getMsg() + " for:" + region.getFullName());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			builder.append(String.format("\n" +
					"- code: %s\n" +
					"  name: %s\n" +
					"  latitude: %f\n" +
					"  longitude: %f\n", region.getCode(), region.getName(), region.getLatitude(), region.getLongitude()));
		}

		logger.info("\n" + builder.toString());

	}

	/**
	 * Recursively links regions to their superior and fills in full name and level.
	 * If no region exists on the next level, the search skips one level further down.
	 */
	public void fillInfo(Region superior, int addLevel) throws ErrorMessage {

		// Target level is one below the superior (0 at the top) plus the skip count. Example with
		// regionNumbers 3: a superior at level 0 with addLevel 0 gives level 1; if nothing
		// matches, the retry uses level 2; a further retry reaches 3 and returns.
		int level = superior == null ? 0 : superior.getLevel() + 1;
		level += addLevel;
		if (level >= regionNumbers) {
			return;
		}

		// Pattern: the superior's own code prefix for its level, '_' placeholders up to the target
		// level's length, then '0' to full length, so only codes that are zero beyond the target
		// level match.
		String code = superior == null ? "" : superior.getCode().substring(0,
				StringUtils.getRegionLevelLength(superior.getLevel()));
		code = fillEnd(code, "_", level);
		code = fillEnd(code, "0");

		Map<String, Object> paras = ClientUtils.getPara("codeLike", code);
		if (superior != null) {
			// The superior's own code can fit the pattern, so it is excluded.
			paras.put("codeNotEqual", superior.getCode());
		}

		List<Region> regions = findAllByProperties(paras);
		if (ValidateUtils.isEmpty(regions)) {
			fillInfo(superior, addLevel + 1);
		} else {
			for (Region region : regions) {
				region.setSuperior(superior);
				if (superior != null) {
					region.setFullName(superior.getFullName()
							+ region.getName());
				} else {
					region.setFullName(region.getName());
				}
				// Level comes from the search depth, so a region found after skipping gets the
				// deeper level; each saved child is then searched for its own children.
				region.setLevel(level);
				region = save(region);

				fillInfo(region, 0);
			}
		}

	}

	public void fillInfo() throws ErrorMessage {
		fillInfo(null, 0);
	}

}

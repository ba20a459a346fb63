/*
 * Tests RegionService on the region tree of the example's configuration, addressed by six-digit
 * codes. initRegions must link each region to its superior, set its level and full name, and
 * change nothing when run again. processEntityAndSave must accept a child under a superior but
 * refuse roots and children of the last level. printConfig must log each region with coordinates,
 * geocoding those that have none.
 */
package com.ixvoria.base.service.region;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.entity.region.Region;
import com.ixvoria.example.ExampleTestBase;
import com.ixvoria.example.LocalStub;
import com.ixvoria.utils.ClientUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The region tree of the example's configuration: 11, 1101, 110101 and 12.
 */
public class RegionServiceTest extends ExampleTestBase {

    @Autowired
    private RegionService service;

    /**
     * Returns the region with that code, or null when there is none, which the refusal checks rely
     * on.
     */
    private Region byCode(String code) {
        return service.findOneByProperties(ClientUtils.getPara("code", code));
    }

    /**
     * Takes a snapshot of every row including its id, so an equal snapshot after a rerun also
     * proves that no row was deleted and inserted again.
     */
    private List<String> tree() {
        List<String> rows = new ArrayList<>();
        for (Region region : service.findAll()) {
            rows.add(region.getId() + " " + region.getCode() + " " + region.getSuperiorId() + " " + region.getLevel() + " " + region.getFullName());
        }
        return rows;
    }

    @Test
    public void initLinksSuperiorsLevelsAndFullNamesAndRerunsWithoutChange() throws Exception {
        service.initRegions();
        Region beijing = byCode("110000");
        Region district = byCode("110100");
        Region dongcheng = byCode("110101");
        Region tianjin = byCode("120000");
        assertNull(beijing.getSuperiorId());
        assertEquals(0, beijing.getLevel());
        assertEquals(beijing.getId(), district.getSuperiorId());
        assertEquals(1, district.getLevel());
        assertEquals("北京市市辖区", district.getFullName());
        assertEquals(district.getId(), dongcheng.getSuperiorId());
        assertEquals(2, dongcheng.getLevel());
        assertEquals("北京市市辖区东城区", dongcheng.getFullName());
        assertNull(tianjin.getSuperiorId());
        assertEquals("天津市", tianjin.getFullName());

        List<String> before = tree();
        service.initRegions();
        assertEquals(before, tree());
    }

    @Test
    public void addsUnderASuperiorAndRefusesRootsAndTheLastLevel() throws Exception {
        service.initRegions();
        // The level follows from the superior: 110100 sits at level 1, so the new district lands
        // at level 2, with the superior's full name as the prefix of its own.
        Region xicheng = service.processEntityAndSave(ClientUtils.getPara("code", "110102", "name", "西城区", "superiorId", byCode("110100").getId()),
                new Region(), service, "superiorId");
        assertEquals(2, xicheng.getLevel());
        assertEquals("北京市市辖区西城区", xicheng.getFullName());

        // One row is a root with no superior, and the other is a child of the level-2 district,
        // which would be a fourth level. Both must fail with ERR_INVALID_PARA and leave no row
        // behind.
        Object[][] refused = {{"130000", "河北省", null}, {"110101001", "街道", byCode("110101").getId()}};
        for (Object[] row : refused) {
            try {
                service.processEntityAndSave(ClientUtils.getPara("code", row[0], "name", row[1], "superiorId", row[2]), new Region(), service, "superiorId");
                fail(row[0].toString());
            } catch (ErrorMessage e) {
                assertEquals(ErrorMessage.ERR_INVALID_PARA, e.getStatusCode());
            }
            assertNull(byCode(row[0].toString()));
        }
    }

    @Test
    public void printsTheConfigurationGeocodingWhatHasNoCoordinates() throws Exception {
        service.initRegions();
        // Every geocoder request answers with no result, except the one whose address is Tianjin's
        // full name.
        LocalStub.answer("/geocoder/v2/", 200, "{\"status\":1,\"msg\":\"no result\"}");
        LocalStub.answer("/geocoder/v2/", "address=天津市", 200, "{\"status\":0,\"result\":{\"location\":{\"lng\":117.2,\"lat\":39.1}}}");
        Path log = Paths.get("target", "example-account.log");
        // Records the log size before printing, so that only the new output is read back as UTF-8.
        long start = Files.size(log);

        service.printConfig();

        byte[] all = Files.readAllBytes(log);
        String printed = new String(all, (int) start, all.length - (int) start, StandardCharsets.UTF_8);
        // Coordinates print with six decimals, and Tianjin's come from the stubbed answer.
        assertTrue(printed, printed.contains("- code: 120000\n  name: 天津市\n  latitude: 39.100000\n  longitude: 117.200000\n"));
        // Beijing's values match no stub answer, so they come from the configuration. Dongcheng
        // has no coordinates and the geocoder finds nothing, so null is printed.
        assertTrue(printed, printed.contains("- code: 110000\n  name: 北京市\n  latitude: 39.900000\n  longitude: 116.400000\n"));
        assertTrue(printed, printed.contains("- code: 110101\n  name: 东城区\n  latitude: null\n  longitude: null\n"));
    }
}

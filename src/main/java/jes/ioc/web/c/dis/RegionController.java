/*
 * Returns the region list from RegionService as the JSON body for the given subsystem. ssId is
 * optional and is passed through as given, null when absent.
 */
package jes.ioc.web.c.dis;

import jes.ioc.s.dis.RegionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 区域管理
 */
@Controller
public class RegionController {
    @Autowired
    public RegionService regionService;

    /**
     * 获取区域列表
     */
    @RequestMapping(value = "getRegion.ajax", params = "f=0701")
    @ResponseBody
    public Object getRegion(@RequestParam(value = "ssId", required = false) String ssId) {
        return regionService.getRegionList(ssId);
    }
}

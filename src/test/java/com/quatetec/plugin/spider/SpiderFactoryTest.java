/*
 * Checks that a livenor link is routed to ParamUrlSource and that crawling it splits the link into
 * a JSON play address.
 */
package com.quatetec.plugin.spider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatetec.plugin.spider.base.Spider;
import com.quatetec.plugin.spider.source.ParamUrlSource;
import com.quatetec.plugin.utils.DeviceInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpiderFactoryTest {

    @Before
    public void setUp() {
        // Spiders read the context from DeviceInfo, so it is set before each test.
        DeviceInfo.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void livenorLinkGoesToParamUrlSource() throws Exception {
        Spider spider = SpiderFactory.getSpiderForUrl("livenor://http://127.0.0.1/a.m3u8#DECTYPE=1&#UA=Box&#RF=http://ref");
        assertTrue(spider instanceof ParamUrlSource);
        // The part before the first # is the url; DECTYPE goes to player, UA to the User-Agent
        // header and RF to the Referer header.
        JSONObject json = new JSONObject(spider.crawl("livenor://http://127.0.0.1/a.m3u8#DECTYPE=1&#UA=Box&#RF=http://ref"));
        assertEquals("http://127.0.0.1/a.m3u8", json.getString("url"));
        assertEquals(1, json.getInt("player"));
        assertEquals("Box", json.getJSONObject("headers").getString("User-Agent"));
        assertEquals("http://ref", json.getJSONObject("headers").getString("Referer"));
    }
}

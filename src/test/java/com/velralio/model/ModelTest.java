package com.velralio.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.velralio.ServiceTest;

import org.json.JSONObject;
import org.junit.Test;

public class ModelTest extends ServiceTest {

	@Test
	public void expiredSessionLogsInAgainOtherErrorsAreThrown() throws Exception {
		login();
		expireSession();
		ItemModel item = ItemModel.getItemModel(InterfaceModel.getInterfaceModel(), "3");
		item.loadModel();
		assertEquals("sample.pdf", item.getItemDefinition().getLabel());
		ItemModel cached = ItemModel.getItemModel(InterfaceModel.getInterfaceModel(), "3");
		cached.loadOnlyFromCache();
		assertEquals("web", cached.getItemDefinition().getRcid());

		try {
			LoginModel.checkErrorCodeAndTryLogin(new JSONObject("{\"error\":\"fileIsLocked\"}"));
			fail();
		} catch (IllegalAccessException e) {
			assertEquals("fileIsLocked", e.getMessage());
		}
	}
}

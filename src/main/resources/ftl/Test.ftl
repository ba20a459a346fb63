package ${controller_package};

import ${bean_class_full_name};
import com.ixvoria.base.client.BaseClient;
import com.ixvoria.base.client.account.UserClient;
import com.ixvoria.base.test.BaseTest;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest
public class ${controller_class_name}Test extends BaseTest<${entity_class_name}Bean> {

    @Autowired
    private ${controller_class_name} controller;

    @Autowired
    private UserClient userClient;

    @Before
    public void init() throws Exception {
        setup();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <C extends com.ixvoria.base.bean.account.BaseAccountBean> BaseClient<C> getUserClient() {
        return (BaseClient) userClient;
    }

    @Override
    public Object[] getControllers() {
        return new Object[]{controller};
    }

    @Override
    public String getUrl() {
        return "/${entity_class_name_uncapitalize}";
    }

    @Override
    public String getAuthPrefix() {
        return "${auth_service}:${auth_entity}";
    }

    @Override
    public void aShouldCreate() throws Exception {
        create();
    }

    @Override
    public void bShouldGetList() throws Exception {
        getList();
    }

    @Override
    public void cShouldGetOne() throws Exception {
        ${entity_class_name}Bean one = getOne();
        if (one != null) {
            getOne(one.getId());
        }
    }

    @Override
    public void dShouldModify() throws Exception {
        ${entity_class_name}Bean one = getOne();
        if (one != null) {
            modify(one.getId());
        }
    }

    @Override
    public void eShouldDeleteOne() throws Exception {
        deleteOne();
    }
}

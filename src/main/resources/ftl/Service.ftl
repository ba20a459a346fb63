package ${service_package};

import ${entity_class_full_name};
import ${repository_class_full_name};
import com.ixvoria.base.repository.BaseRepository;
import com.ixvoria.base.service.BaseService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * ${entity_desc}
 */
@Service
@Transactional
public class ${service_class_name} extends BaseService<${entity_class_name}> {

    @Autowired
    private ${repository_class_name} repository;

    @Override
    protected BaseRepository<${entity_class_name}> getRepository() {
        return repository;
    }
}

package ${repository_package};

import ${entity_class_full_name};
import com.ixvoria.base.repository.BaseRepository;

public interface ${repository_class_name} extends BaseRepository<${entity_class_name}> {
}

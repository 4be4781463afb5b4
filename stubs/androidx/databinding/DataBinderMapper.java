// Stand-in for androidx.databinding's DataBinderMapper (the data-binding runtime is not served):
// only the member that the app's DataBinderMapperImpl overrides.
package androidx.databinding;

import java.util.Collections;
import java.util.List;

/**
 * The library class also declares abstract binder lookups such as getDataBinder, which this stub
 * leaves out.
 */
public abstract class DataBinderMapper {
  public List<DataBinderMapper> collectDependencies() {
    return Collections.emptyList();
  }
}

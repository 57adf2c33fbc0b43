/*
 * Adds paging and sorting to the base query's JSON. toJson copies the parent's map, then writes
 * sort, page and per_page from whatever the setters last stored, falling back to "newest", 0 and
 * 0.
 */
package api.query;

import kotlin.collections.MapsKt;

import java.util.Map;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

public final class ListQuery extends BaseQuery {
  private int page;
  private int perPage;
  private String sort = "newest";

  @Override
  public JsonObject toJson() {
    // A mutable copy is needed because the map from super.toJson() is read-only in Kotlin terms,
    // and the copy leaves the parent's object unchanged.
    Map map = MapsKt.toMutableMap(super.toJson());
    JsonUtils.putString(map, "sort", this.sort);
    JsonUtils.putInt(map, "page", this.page);
    JsonUtils.putInt(map, "per_page", this.perPage);
    return new JsonObject(map);
  }

  public final void setPage(int page) {
      this.page = page;
  }

  public final void setPerPage(int perPage) {
      this.perPage = perPage;
  }

  public final void setSort(String sort) {
      this.sort = sort;
  }
}

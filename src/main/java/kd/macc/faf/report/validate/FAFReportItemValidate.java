/*
 * Checks report items before an operation runs: each item number must be made only of letters,
 * digits and underscores, and a formula item (comptype "1") must not depend on itself or form a
 * loop with stored formula items of the same groups. The validator first scans the batch,
 * collecting group ids and each formula's referenced numbers. It then loads the stored
 * number-to-dependencies map for those groups with one query and walks it depth first for each
 * formula. Each formula that passes is written into that map, so later entries in the batch are
 * checked against it too.
 */
package kd.macc.faf.report.validate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 财务报表项目数据校验器
 */
public class FAFReportItemValidate extends AbstractOperationServicePlugIn {

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    e.addValidator(new LoopDependValidator());
  }

  /**
   * 指定ids以外的数据是否依赖指定numbers列表中的数据
   *
   * @param ids 排除指定的Id集合
   * @param numbers 依赖的项目编码集合
   * @return 返回被依赖的项目名称集合
   */
  public static Set<String> checkBeDepend(@NotNull Collection<Long> ids,
      @NotNull Collection<String> numbers) {
    // Matches items outside ids that have a dependency row pointing at any of numbers; the query
    // can return one row per matching dependency row, so names are gathered into a set.
    final QFilter[] qFilters = {
        new QFilter("dep.itemnumber", "in", numbers),
        new QFilter("id", "not in", ids)};
    Set<String> set = new HashSet<>(16);

    // 其他项目数据
    try (DataSet dataSet = QueryServiceHelper.queryDataSet(
        "PAReportItemFormplugin.checkBeDepend",
        "pa_reportitem", "name", qFilters, null)) {
      while (dataSet.hasNext()) {
        Row next = dataSet.next();
        set.add(next.getString("name"));
      }
    }
    return set;
  }

  /**
   * 指定id以外的数据是否依赖指定number的数据
   *
   * @param id 排除指定的Id
   * @param number 依赖的项目编码
   * @return 返回被依赖的项目名称集合
   */
  public static Set<String> checkBeDepend(@NotNull Long id, @NotNull String number) {
    // Single-value form of the query above, wrapping both arguments in one-element collections.
    return checkBeDepend(Collections.singleton(id), Collections.singleton(number));
  }

  /**
   * 提供报表项目的循环依赖校验器
   */
  static class LoopDependValidator extends AbstractValidator {

    @Override
    public void validate() {
      List<DataEntityMessage> list = new ArrayList<>(16);
      Set<Long> groupIds = new HashSet<>(16);
      for (int i = 0; i < dataEntities.length; i++) {
        ExtendedDataEntity dataEntity = dataEntities[i];
        DynamicObject dataEntityObj = dataEntity.getDataEntity();
        String comptype = dataEntityObj.getString("comptype");
        String number = dataEntityObj.getString("number");
        // An entry with an invalid number gets a message and is skipped entirely, so it adds no
        // group id and takes no part in the loop check.
        if (!number.matches("[0-9_A-Za-z]+")) {
          this.addMessage(dataEntity, String.format(
              ResManager.loadKDString("编号：%s 只支持字母+数字+下划线的组合。", "FAFReportItemValidate_0",
                  "macc-faf-formplugin", new Object[0]), number));
          continue;
        }

        if ("1".equals(comptype)) {
          // 公式类型
          Long group_id = dataEntityObj.getLong("group_id");
          groupIds.add(group_id);
          DynamicObjectCollection dep =
              dataEntityObj.getDynamicObjectCollection("dep");
          Set<String> itemnumbers = dep.stream().map(p -> p.getString("itemnumber"))
              .collect(Collectors.toSet());
          // A direct self-reference is reported here and kept out of list, so the graph walk below
          // only has to find indirect cycles.
          if (itemnumbers.contains(number)) {
            this.addMessage(dataEntity, String.format(ResManager.loadKDString(
                "%s定义的公式存在自己依赖自己的情况。", "FAFReportItemValidate_1", "macc-faf-formplugin",
                new Object[0]), number));
          } else {
            list.add(new DataEntityMessage(number, i, itemnumbers));
          }
        }
      }
      // When the batch holds no formula entry still needing the loop check, the query is skipped.
      if (!list.isEmpty()) {
        final QFilter[] qFilters = {
            new QFilter("group", "in", groupIds),
            new QFilter("comptype", "=", "1")};
        Map<String, Set<String>> map = new HashMap<>(16);
        // 其他项目数据
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("LoopDependValidator",
            "pa_reportitem",
            "number,dep.itemnumber as devnumber", qFilters, null)) {
          while (dataSet.hasNext()) {
            Row next = dataSet.next();
            String dbNumber = next.getString("number");
            String devnumber = next.getString("devnumber");
            // Each joined row carries one dependency, so rows are folded into number -> set of
            // dependency numbers; e.g. rows (A,B) and (A,C) give A -> {B,C}.
            map.merge(dbNumber, new HashSet<>(Collections.singleton(devnumber)), (ov, nv) -> {
              ov.add(devnumber);
              return ov;
            });
          }
        }
        for (DataEntityMessage dataEntityMessage : list) {
          // Order matters: validate puts each passing entry into map, replacing its stored
          // dependencies, so a later entry that closes a loop through an earlier one in the same
          // batch is caught.
          this.validate(dataEntityMessage, map);
        }
      }
    }

    private void validate(DataEntityMessage dataEntityMessage, Map<String, Set<String>> map) {
      if (this.validateLoop(dataEntityMessage.number, dataEntityMessage.itemnumbers, map, null,
          new HashSet<>(16))) {
        this.addMessage(dataEntities[dataEntityMessage.dataEntitiesInndex],
            String.format(ResManager.loadKDString("%s公式与现有的报表项目存在循环依赖的情况。",
                "FAFReportItemValidate_2", "macc-faf-formplugin", new Object[0]),
                dataEntityMessage.number));
      } else {
        map.put(dataEntityMessage.number, dataEntityMessage.itemnumbers);
      }
    }

    /**
     * Depth-first walk from srcNumber's dependencies that returns true once a path reaches
     * srcNumber again. Example: A references {B}, map holds B -> {C} and C -> {A}; B and C are
     * expanded, then A is reached with number equal to srcNumber, so true is returned.
     */
    private boolean validateLoop(@NotNull String srcNumber, Set<String> itemnumbers,
        @NotNull Map<String, Set<String>> map, String number, Set<String> exSet) {
      if (srcNumber.equals(number)) {
        return true;
      }
      if (itemnumbers == null || itemnumbers.isEmpty()) {
        return false;
      }
      for (String itemnumber : itemnumbers) {
        Set<String> numberset = null;
        // exSet lets each number be expanded at most once; a repeated number gets a null set, so
        // the recursive call still compares it with srcNumber but goes no deeper, which ends walks
        // around loops that do not pass through srcNumber.
        if (exSet.add(itemnumber)) {
          numberset = map.get(itemnumber);
        }
        if (validateLoop(srcNumber, numberset, map, itemnumber, exSet)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Holds one formula entry awaiting the loop check: its number, its index into dataEntities for
   * attaching a message, and the item numbers it references.
   */
  static class DataEntityMessage {

    int dataEntitiesInndex;
    String number;
    Set<String> itemnumbers;

    public DataEntityMessage(String number, int dataEntitiesInndex, Set<String> itemnumbers) {
      this.number = number;
      this.dataEntitiesInndex = dataEntitiesInndex;
      this.itemnumbers = itemnumbers;
    }

  }

}

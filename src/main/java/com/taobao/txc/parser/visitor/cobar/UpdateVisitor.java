/*
 * Builds the SQL pieces for an UPDATE in a transaction layer, and captures a before-image of the
 * affected rows and, after execution, an after-image. A rollback rule is taken from a hint in the
 * SQL, from the context, or derived from SET items such as col = col + n. When such a rule exists
 * and hot-data resolution is allowed, the rule is recorded. If the WHERE also pins the primary key
 * or a whole unique key by equality, the front image is built from the WHERE values without a
 * locking select. Otherwise rows are selected FOR UPDATE. The front-image step sets the rollback
 * rule, the front image and the commitOnSuccess and hotDataResolved flags, so it must run before
 * executeAndGetRearImage.
 */
package com.taobao.txc.parser.visitor.cobar;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.ast.expression.arithmeic.ArithmeticAddExpression;
import com.alibaba.txc.parser.ast.expression.arithmeic.ArithmeticBinaryOperatorExpression;
import com.alibaba.txc.parser.ast.expression.arithmeic.ArithmeticSubtractExpression;
import com.alibaba.txc.parser.ast.expression.comparison.ComparisionEqualsExpression;
import com.alibaba.txc.parser.ast.expression.logical.LogicalAndExpression;
import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.expression.primary.ParamMarker;
import com.alibaba.txc.parser.ast.expression.primary.function.datetime.Now;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNumber;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralString;
import com.alibaba.txc.parser.ast.fragment.Limit;
import com.alibaba.txc.parser.ast.fragment.OrderBy;
import com.alibaba.txc.parser.ast.stmt.dml.DMLUpdateStatement;
import com.alibaba.txc.parser.util.Pair;
import com.taobao.txc.common.LoggerInit;
import com.taobao.txc.common.LoggerWrap;
import com.taobao.txc.common.TxcContext;
import com.taobao.txc.common.config.TxcConfigHolder;
import com.taobao.txc.common.util.string.TStringUtil;
import com.taobao.txc.parser.hint.TxcHint;
import com.taobao.txc.parser.struct.TxcColumnMeta;
import com.taobao.txc.parser.struct.TxcField;
import com.taobao.txc.parser.struct.TxcLine;
import com.taobao.txc.parser.struct.TxcTable;
import com.taobao.txc.parser.visitor.api.ITxcUpdateVisitor;
import com.taobao.txc.resourcemanager.jdbc.TxcPreparedStatement;
import com.taobao.txc.resourcemanager.jdbc.api.ITxcStatement;
import com.taobao.txc.rpc.impl.RpcClient;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpdateVisitor extends CobarBaseVisitor implements
    ITxcUpdateVisitor {
  private final static LoggerWrap logger = LoggerInit.logger;

  public UpdateVisitor(TxcAstNode stmt) {
    super(stmt);
  }

  /**
   * Recovers the parsed UPDATE from the node given to the constructor; the SQL-building methods
   * read the statement through this cast.
   */
  private DMLUpdateStatement thisVisitor() {
    return (DMLUpdateStatement) ((TxcAstNode) getSQLExplain()).getStatement();
  }

  /**
   * Does nothing; the statement is reached through thisVisitor instead of through this callback.
   */
  @Override
  public void visit(DMLUpdateStatement node) {
  }

  @Override
  public String getUserSql() throws SQLException {
    // Joins body, WHERE, ORDER BY and LIMIT in statement order, with no extra WHERE condition;
    // each helper returns its fragment as a string.
    StringBuilder appendable = new StringBuilder();
    DMLUpdateStatement node = thisVisitor();
    appendable.append(getBody(node));
    Expression where = node.getWhere();
    appendable.append(getWhere(where,null));
    OrderBy order = node.getOrderBy();
    appendable.append(getOrderBy(order));
    Limit limit = node.getLimit();
    appendable.append(getLimit(limit));
    return appendable.toString();
  }

  @Override
  public String getUserSql0() throws SQLException {
    return getUserSql();
  }

  @Override
  public String getWhereCondition(ITxcStatement st) {
    // Same as getUserSql minus the UPDATE ... SET body, so the text starts with " WHERE " or is
    // empty and can follow a SELECT head; the statement argument is not read.
    DMLUpdateStatement node = thisVisitor();
    StringBuilder appendable = new StringBuilder();
    Expression where = node.getWhere();
    appendable.append(getWhere(where,null));
    OrderBy order = node.getOrderBy();
    appendable.append(getOrderBy(order));
    Limit limit = node.getLimit();
    appendable.append(getLimit(limit));
    if (logger.isDebugEnabled()) {
      logger.debug("whereSqlAppender:" + appendable.toString());
    }
    return appendable.toString();
  }

  /**
   * Splits SET pairs into rule candidates and the rest. A candidate assigns a column itself plus
   * or minus a number literal or parameter marker, so SET stock = stock - 2, name = 'x' gives one
   * candidate and one other pair.
   */
  private String resovleRule(ITxcStatement st) throws SQLException {
    String rule = null;
    DMLUpdateStatement node = thisVisitor();
    List<Pair<Identifier, Expression>> values = node.getValues();

    List<Pair<Identifier, Expression>> ruleValues = new ArrayList<Pair<Identifier, Expression>>();
    List<Pair<Identifier, Expression>> nonRuleValues = new ArrayList<Pair<Identifier, Expression>>();
    
    boolean canBeResolvedAsRule = true;
    for (Pair<Identifier, Expression> pair : values) {
      Expression expression = pair.getValue();
      if (expression instanceof ArithmeticAddExpression || expression instanceof ArithmeticSubtractExpression) {
        Expression rightExp = ((ArithmeticBinaryOperatorExpression) expression).getRightOprand();
        if (rightExp instanceof LiteralNumber || rightExp instanceof ParamMarker) {
          if (((ArithmeticBinaryOperatorExpression) expression).getLeftOprand() instanceof Identifier) {
            String column = pair.getKey().getIdText();
            String opLeft = ((Identifier) ((ArithmeticBinaryOperatorExpression) expression).getLeftOprand())
                .getIdText();
            if (TStringUtil.equals(column, opLeft)) {
              ruleValues.add(pair);
              continue;
            }
          }
        }
      }
      nonRuleValues.add(pair);
    }
    // No candidates means no rule. If other pairs exist, the hot-data strategy for the current
    // vgroup decides: "ignore" accepts them, otherwise each must be a NOW() call or the rule is
    // dropped.
    if (ruleValues.size() == 0) {
      canBeResolvedAsRule = false;
    }
    else if(nonRuleValues.size() > 0){
      String strategy = TxcConfigHolder.getInstance().getHotDataStrategy(RpcClient.getVgroup());
      boolean ignore = (strategy != null && "ignore".equalsIgnoreCase(strategy));
      if(!ignore){
        for(Pair<Identifier, Expression> pair : nonRuleValues){
          Expression expression = pair.getValue();
          if(!(expression instanceof Now)){
            canBeResolvedAsRule = false;
          }
        }
      }
    }
    
    if(canBeResolvedAsRule) {
      // Writes the inverse of each candidate, joined by ", ": stock = stock - 2 becomes "stock =
      // stock + 2", and a = a + ? bound to 3 becomes "a = a - 3".
      StringBuffer ruleB = new StringBuffer();
      boolean first = true;
      for (Pair<Identifier, Expression> pair : ruleValues) {
        Identifier identifier = pair.getKey();
        Expression expression = pair.getValue();
        if (!first) {
          ruleB.append(", ");
        }
        ruleB.append(identifier.getIdText());
        ruleB.append(" = ");
        // An addition is undone by subtracting the same amount.
        if (expression instanceof ArithmeticAddExpression) {
          ArithmeticAddExpression exp = (ArithmeticAddExpression) expression;
          ruleB.append(identifier.getIdText());
          ruleB.append(" - ");
          Expression rightExp = exp.getRightOprand();
          if (rightExp instanceof LiteralNumber) {
            ruleB.append(((LiteralNumber) exp.getRightOprand()).getNumber());
          }
          else if(rightExp instanceof ParamMarker){
            // A parameter value can only be read from a prepared statement; any other statement,
            // or a non-numeric value, abandons the whole rule with null rather than returning part
            // of it.
            if(!(st instanceof TxcPreparedStatement)){
              return null;
            }
            int pIdx = ((ParamMarker) rightExp).getParamIndex();
            Object v = ((TxcPreparedStatement)st).getParameterValue(pIdx, 1);
            String num = toNumericLiteral(v);
            if (num == null) {
              return null;
            }
            ruleB.append(num);
          }
        }
        else if (expression instanceof ArithmeticSubtractExpression) {
          // A subtraction is undone by adding the same amount, with the same literal and parameter
          // handling as the addition branch.
          ArithmeticSubtractExpression exp = (ArithmeticSubtractExpression) expression;
          ruleB.append(identifier.getIdText());
          ruleB.append(" + ");
          Expression rightExp = exp.getRightOprand();
          if (rightExp instanceof LiteralNumber) {
            ruleB.append(((LiteralNumber) exp.getRightOprand()).getNumber());
          }
          else if(rightExp instanceof ParamMarker){
            if(!(st instanceof TxcPreparedStatement)){
              return null;
            }
            int pIdx = ((ParamMarker) rightExp).getParamIndex();
            Object v = ((TxcPreparedStatement)st).getParameterValue(pIdx, 1);
            String num = toNumericLiteral(v);
            if (num == null) {
              return null;
            }
            ruleB.append(num);
          }
        }
        if (first) {
          first = false;
        }
      }
      rule = ruleB.toString();
      
      if (logger.isDebugEnabled()) {
        logger.debug("Resovled RULE: " + rule + " for SQL: " + getSQLExplain().getInputSql());
      }
    }
    return rule;
  }
  
  /**
   * Normalizes a bound value through BigDecimal so it enters the rule as plain digits: " 5 "
   * becomes "5" and "1E+3" becomes "1000"; null or non-numeric text yields null.
   */
  private static String toNumericLiteral(Object v) {
    if (v == null) {
      return null;
    }
    try {
      return new BigDecimal(v.toString().trim()).toPlainString();
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Strips one pair of enclosing backticks so quoted column names compare with metadata names;
   * text lacking either backtick comes back unchanged.
   */
  private String trim(String s){
    if(s == null){
      return s;
    }
    if(s.startsWith("`") && s.endsWith("`")){
      return s.substring(1, s.length()-1);
    }
    return s;
  }

  @Override
  public TxcTable executeAndGetFrontImage(ITxcStatement st) throws SQLException {
    // Passing false means the hot-data path is never taken here, so the front image always comes
    // from a FOR UPDATE select.
    return executeAndGetFrontImage(st, false);
  }
  
  @Override
  public TxcTable executeAndGetFrontImage(ITxcStatement st, boolean canDoHotDataResolve) throws SQLException{
    // COMMIT_ON_SUCCESS is checked only after the front image is taken: it needs ROLLBACK_ON_FAIL
    // and a front image built without locking, otherwise SQLException is thrown.
    TxcTable frontImage = doExecuteAndGetFrontImage(st, canDoHotDataResolve);
    DMLUpdateStatement node = thisVisitor();
    if(node.isCommitOnSuccess()){
      if(!node.isRollbackOnFail()){
        throw new SQLException("Not Support working on COMMIT_ON_SUCCESS without ROLLBACK_ON_FAIL.");
      }
      if(!isHotDataResolved()){
        throw new SQLException("Not Support working on COMMIT_ON_SUCCESS without TXC[HOT_DATA_PATTERN] matched.");
      }
      commitOnSuccess  = true;
    }
    return frontImage;
  }

  public TxcTable doExecuteAndGetFrontImage(ITxcStatement st, boolean canDoHotDataResolve) throws SQLException {
    if (logger.isDebugEnabled()) {
      logger.debug("get front image");
    }
    // Rule priority: hint in the input SQL, then the rule in TxcContext, then one derived from the
    // SET clause; an empty string counts as absent.
    String rule = TxcHint.getTxcRule(getSQLExplain().getInputSql());
    if (rule == null || rule.length() == 0) {
      rule = TxcContext.getTxcRule();
    }
    if (rule == null || rule.length() == 0) {
      rule = resovleRule(st);
    }

    String selectStr = null;
    boolean selectFrontImageForUpdate = true;
    List<ComparisionEqualsExpression> identifyWhereItems = new ArrayList<ComparisionEqualsExpression>();
    if (rule != null && canDoHotDataResolve) {
      if (logger.isDebugEnabled()) {
        logger.debug("rule:" + rule);
      }
      // Once a rollback rule is stored, executeAndGetRearImage returns null instead of reading
      // rows.
      setRollbackRule(rule);
     
      DMLUpdateStatement node = thisVisitor();
      Expression where = node.getWhere();

      Map<String, TxcColumnMeta> ukMap = getTableMeta().getUnionKeyMap();
      Map<String, Map<String, TxcColumnMeta>> ukGroupMap = getTableMeta().getUnionKeyGroupMap();
      String pkName = getTableMeta().getPkName();

      boolean pkFound = false;
      boolean ukFound = false;
      // Only a WHERE that is an AND expression is scanned; any other WHERE leaves the list empty,
      // so a locking select is used.
      if (where instanceof LogicalAndExpression) {
        int size = ((LogicalAndExpression) where).getArity();
        for (int i = 0; i < size; i++) {
          Expression whereItem = ((LogicalAndExpression) where).getOperand(i);
          if (whereItem instanceof ComparisionEqualsExpression) {
            Expression left = ((ComparisionEqualsExpression) whereItem).getLeftOprand();
            if (left instanceof Identifier) {
              String whereColumnName = trim(((Identifier) left).getIdText());
              if(logger.isDebugEnabled()){
                logger.debug("checking where column: " + whereColumnName);
              }
              // A primary-key equality wins outright: unique-key items collected so far are
              // discarded and scanning stops, so that item alone identifies the row.
              if (pkName.equalsIgnoreCase(whereColumnName)) {
                pkFound = true;
                identifyWhereItems.clear();
                identifyWhereItems.add((ComparisionEqualsExpression) whereItem);
                if(logger.isDebugEnabled()){
                  logger.debug(whereColumnName + " is PK.");
                }
                break;
              }
              Set<String> ukColumns = ukMap.keySet();
              if(logger.isDebugEnabled()){
                logger.debug("checking UKs: " + ukColumns);
              }
              // Each equality on a column belonging to any unique key is kept; whether they cover
              // a full key is checked below.
              for (String ukColumnName : ukColumns) {
                if (ukColumnName.equalsIgnoreCase(whereColumnName)) {
                  ukFound = true;
                  identifyWhereItems.add((ComparisionEqualsExpression)whereItem);
                  if(logger.isDebugEnabled()){
                    logger.debug(whereColumnName + " is UK.");
                  }
                }
              }
            }
          }
        }
      }

      if(logger.isDebugEnabled()){
        logger.debug("[" + pkName + "]pkFound: " + pkFound + " ukFound: " + ukFound);
        logger.debug("UK define: " + ukGroupMap);
      }
      // Unique-key items count only if some unique-key group has all its columns present. For
      // group (a, b), WHERE a = 1 AND b = 2 AND c = 3 passes, while WHERE a = 1 AND c = 3 clears
      // the list.
      if(!pkFound && ukFound){
        boolean ok = false;
        for(Map.Entry<String, Map<String, TxcColumnMeta>> uk : ukGroupMap.entrySet()){
          String ukGroup = uk.getKey();
          boolean allIncluded = true;
          for(String ukColumn : uk.getValue().keySet()){
            boolean included = false;
            for(ComparisionEqualsExpression identifyWhereItem : identifyWhereItems){
              String name = trim(((Identifier) identifyWhereItem.getLeftOprand()).getIdText());
              if(ukColumn.equalsIgnoreCase(name)){
                included = true;
                break;
              }
            }
            if(included){
              continue;
            }else{
              allIncluded = false;
              if(logger.isDebugEnabled()){
                logger.debug(ukColumn + "/" + ukGroup + " is NOT included.");
              }
              break;
            }
          }
          if(!allIncluded){
            continue;
          }else{
            if(logger.isDebugEnabled()){
              logger.debug("Just match UK " + ukGroup);
            }
            ok = true;
            break;
          }
        }
        if(!ok){
          identifyWhereItems.clear();
          if(logger.isDebugEnabled()){
            logger.debug("Not ALL UK columns included.");
          }
        }
      }
      
      // With identifying items, no select is issued; otherwise a locking select built by
      // getSelectSql(true) is still used.
      if(identifyWhereItems.size() > 0){
        selectFrontImageForUpdate = false;
      }else{
        selectStr = getSelectSql(true);
      }
    }
    else {
      selectStr = getSelectSql();
    }
    
    // The locking read reuses the UPDATE's own WHERE, ORDER BY and LIMIT followed by FOR UPDATE.
    if(selectFrontImageForUpdate){
      String sql = selectStr + getWhereCondition(st) + " FOR UPDATE";
      setFrontImage(executeFront(st, sql));
    }else{
      if (logger.isDebugEnabled()) {
        logger.debug("Generating FrontImage without locking ...");
      }
      
      // Builds one line holding only the identifying columns, taking values from number or string
      // literals or bound parameters in the WHERE; a right side of any other kind leaves the value
      // null.
      TxcTable frontImage = newTxcTable();
      TxcLine line = new TxcLine();
      for(ComparisionEqualsExpression identifyWhereItem : identifyWhereItems){
        String name = ((Identifier) identifyWhereItem.getLeftOprand()).getIdText();
        TxcColumnMeta columnMeta = getTableMeta().getColumnMeta(name);
        int type = columnMeta.getDataType();
        Object value = null;

        Expression rightExp = identifyWhereItem.getRightOprand();
        if (rightExp instanceof LiteralNumber) {
          value = ((LiteralNumber) rightExp).getNumber();
        }
        else if (rightExp instanceof LiteralString) {
          value = ((LiteralString) rightExp).getString();
        }
        else if (rightExp instanceof ParamMarker) {
          int pIdx = ((ParamMarker) rightExp).getParamIndex();
          value = ((TxcPreparedStatement) st).getParameterValue(pIdx, 1);
        }
        
        TxcField field = new TxcField();
        field.setName(name);
        field.setType(type);
        field.setValue(value);
        line.addFields(field);
      }
      frontImage.addLine(line);
      
      setFrontImage(frontImage);
      // Read back by executeAndGetFrontImage for the COMMIT_ON_SUCCESS check.
      hotDataResolved = true;
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("Generated FrontImage: " + getFrontImage());
    }
    return getFrontImage();
  }

  @Override
  public TxcTable executeAndGetRearImage(ITxcStatement st) throws SQLException {
    // A rollback rule replaces the rear image, so null is returned.
    if (getRollbackRule() != null) {
      return null;
    }
    // An empty front image means no rows matched; an empty table is stored without querying.
    if(getFrontImage().linesNum() == 0){
      setRearImage(newTxcTable());
    }else{
      // Otherwise the rows are read back using the WHERE condition built from the front image.
      String sql = getSelectSql() + getWhereCondition(getFrontImage());
      setRearImage(executeRear(st, sql));
    }
    return getRearImage();
  }

  /**
   * The leading space separates the clause from earlier text; accept renders the clause through
   * this visitor, and the result is the appender's text.
   */
  String getLimit(Limit limit) {
    StringBuilder appendable = getNullSqlAppenderBuilder();
    if (limit != null) {
      appendable.append(' ');
      limit.accept(this);
    }
    return appendable.toString();
  }

  String getOrderBy(OrderBy order) {
    StringBuilder appendable = getNullSqlAppenderBuilder();
    if (order != null) {
      appendable.append(' ');
      order.accept(this);
    }
    return appendable.toString();
  }
  
  /**
   * Renders UPDATE with its LOW_PRIORITY and IGNORE modifiers, the quoted table name, then SET
   * pairs separated by ", ", each column and value rendered through this visitor.
   */
  String getBody(DMLUpdateStatement node) throws SQLException {
    StringBuilder appendable = getNullSqlAppenderBuilder();
    appendable.append("UPDATE ");
    if (node.isLowPriority()) {
      appendable.append("LOW_PRIORITY ");
    }
    if (node.isIgnore()) {
      appendable.append("IGNORE ");
    }
    // append table name
    appendable.append(getQuotedTableName());
    appendable.append(" SET ");
    boolean isFst = true;
    for (Pair<Identifier, Expression> p : node.getValues()) {
      if (isFst) {
        isFst = false;
      }
      else {
        appendable.append(", ");
      }
      p.getKey().accept(this);
      appendable.append(" = ");
      p.getValue().accept(this);
    }
    return appendable.toString();
  }
  
  /**
   * An extra condition is ANDed to an existing WHERE or becomes the only WHERE; a null or empty
   * extra is ignored, and with neither no WHERE is written.
   */
  String getWhere(Expression where, String extraWhereCondition) {
    StringBuilder appendable = getNullSqlAppenderBuilder();
    if (where != null) {
      appendable.append(" WHERE ");
      where.accept(this);
      if (extraWhereCondition != null && (!extraWhereCondition.isEmpty())) {
        appendable.append(" AND ");
        appendable.append(extraWhereCondition);
      }
    }
    else {
      if (extraWhereCondition != null && (!extraWhereCondition.isEmpty())) {
        appendable.append(" WHERE ");
        appendable.append(extraWhereCondition);
      }
    }
    return appendable.toString();
  }

 
  @Override
  public List<List<TxcField>> getpks() throws SQLException {
    // Primary-key listing is not available for UPDATE; every call throws.
    throw new SQLException("not supported");
  }
  
  /**
   * Both flags start false and are set only during the front-image step.
   */
  private boolean commitOnSuccess = false;
  private boolean hotDataResolved = false;

  @Override
  public boolean isCommitOnSuccess() {
    return commitOnSuccess;
  }

  @Override
  public boolean isHotDataResolved() {
    return hotDataResolved;
  }
}

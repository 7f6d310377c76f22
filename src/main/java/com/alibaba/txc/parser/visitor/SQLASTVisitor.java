/*
 * Declares one visit overload for each node class the printer handles, covering identifiers,
 * literals, operator and function expressions, clause fragments and the four statement kinds. Java
 * picks an overload from the argument's static type at compile time, which is why subclasses such
 * as Now or ArithmeticAddExpression have entries of their own next to their parent classes.
 * Implementations decide how children are reached, for example by calling accept on them in the
 * order they want output.
 */
package com.alibaba.txc.parser.visitor;

import com.alibaba.txc.parser.ast.expression.BinaryOperatorExpression;
import com.alibaba.txc.parser.ast.expression.TernaryOperatorExpression;
import com.alibaba.txc.parser.ast.expression.UnaryOperatorExpression;
import com.alibaba.txc.parser.ast.expression.arithmeic.ArithmeticAddExpression;
import com.alibaba.txc.parser.ast.expression.arithmeic.ArithmeticSubtractExpression;
import com.alibaba.txc.parser.ast.expression.comparison.ComparisionEqualsExpression;
import com.alibaba.txc.parser.ast.expression.logical.LogicalAndExpression;
import com.alibaba.txc.parser.ast.expression.primary.CaseExpression;
import com.alibaba.txc.parser.ast.expression.primary.Identifier;
import com.alibaba.txc.parser.ast.expression.primary.IntervalExpression;
import com.alibaba.txc.parser.ast.expression.primary.KeywordExpression;
import com.alibaba.txc.parser.ast.expression.primary.ParamMarker;
import com.alibaba.txc.parser.ast.expression.primary.RowExpression;
import com.alibaba.txc.parser.ast.expression.primary.function.FunctionExpression;
import com.alibaba.txc.parser.ast.expression.primary.function.datetime.Now;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNull;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralNumber;
import com.alibaba.txc.parser.ast.expression.primary.literal.LiteralString;
import com.alibaba.txc.parser.ast.fragment.GroupBy;
import com.alibaba.txc.parser.ast.fragment.Limit;
import com.alibaba.txc.parser.ast.fragment.OrderBy;
import com.alibaba.txc.parser.ast.fragment.tableref.TableRefFactor;
import com.alibaba.txc.parser.ast.fragment.tableref.TableReferences;
import com.alibaba.txc.parser.ast.stmt.dml.DMLDeleteStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLInsertStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLSelectUnionStatement;
import com.alibaba.txc.parser.ast.stmt.dml.DMLUpdateStatement;

/**
 * One visit per concrete node class of the parsed tree.
 */
public interface SQLASTVisitor {

    void visit(Identifier node);

    void visit(ParamMarker node);

    void visit(RowExpression node);

    void visit(KeywordExpression node);

    void visit(LiteralNull node);

    void visit(LiteralNumber node);

    void visit(LiteralString node);

    void visit(CaseExpression node);

    void visit(IntervalExpression node);

    /**
     * MySQLOutputASTVisitor handles Now by casting to FunctionExpression and calling this
     * overload.
     */
    void visit(FunctionExpression node);

    void visit(Now node);

    /**
     * The three overloads after this one take more specific binary nodes; MySQLOutputASTVisitor
     * routes all four to the same printing code.
     */
    void visit(BinaryOperatorExpression node);

    void visit(ArithmeticAddExpression node);

    void visit(ArithmeticSubtractExpression node);

    void visit(ComparisionEqualsExpression node);

    /**
     * The node holds any number of operands, read through getArity and getOperand.
     */
    void visit(LogicalAndExpression node);

    void visit(UnaryOperatorExpression node);

    void visit(TernaryOperatorExpression node);

    /**
     * Fragment nodes that appear inside statements rather than inside expressions.
     */
    void visit(Limit node);

    void visit(OrderBy node);

    void visit(GroupBy node);

    void visit(TableReferences node);

    void visit(TableRefFactor node);

    /**
     * Statement roots; a union node holds a list of select statements.
     */
    void visit(DMLDeleteStatement node);

    void visit(DMLInsertStatement node);

    void visit(DMLSelectStatement node);

    void visit(DMLSelectUnionStatement node);

    void visit(DMLUpdateStatement node);
}

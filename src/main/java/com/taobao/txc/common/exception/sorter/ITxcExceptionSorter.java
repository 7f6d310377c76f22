/*
 * Decides whether a given SQLException counts as fatal, returning true when it does.
 */
package com.taobao.txc.common.exception.sorter;

import java.sql.SQLException;

/**
 * txc exception sorter.
 */
public interface ITxcExceptionSorter {

    boolean isExceptionFatal(SQLException e);

}

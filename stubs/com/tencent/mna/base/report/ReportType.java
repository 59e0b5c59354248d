// Stand-in for the MNA network SDK: the kinds of report.
package com.tencent.mna.base.report;

public enum ReportType {
    SMOBA_SPEED
}

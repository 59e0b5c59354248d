// Stand-in for the MNA network SDK's reporter: starts a report of the given kind.
package com.tencent.mna.base.report;

import com.melvatia.sdk.ReportBuilder;

public final class Reporter {
    public static ReportBuilder newReport(ReportType type) {
        return new ReportBuilder(type.name());
    }
}

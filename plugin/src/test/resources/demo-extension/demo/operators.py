import json
import pathlib
import time

import pandas as pd
from altair_aitools.ext.errors import UserError


class Summary:
    def __init__(self, sums):
        self.sums = sums


class Stats:
    """A data object: the wrapper sends it to the studio as to_json() and makes it again with from_json()."""

    def __init__(self, rows, sums):
        self.rows = rows
        self.sums = sums

    def to_json(self):
        return json.dumps({"rows": self.rows, "sums": self.sums})

    @classmethod
    def from_json(cls, text):
        return cls(**json.loads(text))


def measure(data):
    return Stats(len(data), {k: float(v) for k, v in data.select_dtypes("number").sum().items()})


def report(stats):
    return pd.DataFrame({"column": list(stats.sums), "sum": list(stats.sums.values()), "rows": stats.rows})


def tables(tables):
    return [t.assign(rows=len(t)) for t in tables], [measure(t) for t in tables]


def scale(data, factor, label):
    out = data.copy()
    for name in out.columns:
        if pd.api.types.is_numeric_dtype(out[name]):
            out[name] = out[name] * factor
    out["label"] = label
    return out


def keep(data):
    return Summary(data.select_dtypes("number").sum())


def use(summary):
    return summary.sums.to_frame("sum").reset_index(names="column")


def fail(kind):
    if kind == "bad":
        raise UserError("bad_kind", kind)
    raise ValueError("this kind fails: " + kind)


def slow(marker):
    pathlib.Path(marker + ".started").touch()
    try:
        for _ in range(600):
            time.sleep(0.1)
    except BaseException:
        pathlib.Path(marker + ".stopped").touch()
        raise


def secrets(connection):
    return pd.DataFrame({"key": list(connection), "value": list(connection.values())})


def types(**args):
    return pd.DataFrame({"name": list(args), "type": [type(v).__name__ for v in args.values()],
                         "value": [repr(dict(sorted(v.items())) if isinstance(v, dict) else v) for v in args.values()]})

"""Conversions between the studio's exchange formats and Python objects.

Tables travel as Arrow IPC streams (BeltToArrowWriter / BeltFromArrowReader on the Java side): nominal columns are
dictionary<int, utf8>, field metadata (rm_type, rm_role, ...) describes studio types and roles. Reading keeps each
field's metadata in ``DataFrame.attrs`` so that writing the frame back restores it (and integer columns that pandas
turned into float because of missing values become integers again). Collections travel as ZIP files with one entry
per element, files as raw bytes, data objects as UTF-8 JSON.
"""
import importlib
import io
import json
import pathlib
import zipfile

import pandas as pd
import pyarrow as pa
import pyarrow.compute as pc

from pew.io._types import BYTESIO_CLASS, NDARRAY_CLASS, TEXTIOWRAPPER_CLASS

FIELDS_ATTR = "pew_arrow_fields"


def dataframe_from_arrow(data):
    table = pa.ipc.open_stream(data).read_all()
    # the studio writes the time zone "utc", which zoneinfo does not know (only "UTC"); it declares list fields
    # non-nullable but writes null rows, which the cast would refuse
    table = table.cast(pa.schema([(f.with_type(pa.timestamp(f.type.unit, "UTC"))
                                   if pa.types.is_timestamp(f.type) and (f.type.tz or "").lower() == "utc" else f)
                                  .with_nullable(True) for f in table.schema]))
    df = table.to_pandas()
    df.attrs[FIELDS_ATTR] = {
        field.name: {"metadata": {k.decode(): v.decode() for k, v in (field.metadata or {}).items()},
                     "integer": pa.types.is_integer(field.type)}
        for field in table.schema}
    return df


def dataframe_to_arrow(df):
    df = df.copy(deep=False) if isinstance(df, pd.DataFrame) else pd.DataFrame(df)
    df.columns = [str(c) for c in df.columns]
    table = pa.Table.from_pandas(df, preserve_index=False)
    known = df.attrs.get(FIELDS_ATTR, {})
    fields, columns = [], []
    for field, column in zip(table.schema, table.columns):
        info = known.get(field.name, {})
        column = _studio_compatible(column, info.get("integer", False))
        fields.append(pa.field(field.name, column.type, True, info.get("metadata") or None))
        columns.append(column)
    # one record batch: one dictionary per nominal column (Java reads the dictionaries of the first batch only)
    table = pa.Table.from_arrays(columns, schema=pa.schema(fields)).unify_dictionaries().combine_chunks()
    # an empty table still gets one (empty) batch, as the studio writes it
    batches = table.to_batches() or [pa.record_batch([pa.array([], f.type) for f in table.schema], schema=table.schema)]
    sink = pa.BufferOutputStream()
    with pa.ipc.new_stream(sink, table.schema) as writer:
        for batch in batches:
            writer.write_batch(batch)
    return sink.getvalue().to_pybytes()


def _studio_compatible(column, was_integer):
    """utf8 instead of large_utf8, dictionary<signed int, utf8>, integers restored where pandas made floats."""
    typ = column.type
    if pa.types.is_large_string(typ):
        return column.cast(pa.string())
    if pa.types.is_dictionary(typ):
        index = typ.index_type if pa.types.is_signed_integer(typ.index_type) and typ.index_type != pa.int64() \
            else pa.int32()
        return column.cast(pa.dictionary(index, pa.string()))
    if (pa.types.is_list(typ) or pa.types.is_large_list(typ)) and pa.types.is_large_string(typ.value_type):
        return column.cast(pa.list_(pa.string()))
    if pa.types.is_list(typ) and pa.types.is_floating(typ.value_type):
        # pandas turns NaN elements into nulls; the studio's real arrays hold NaN, never null elements
        return pa.chunked_array([pa.ListArray.from_arrays(c.offsets, pc.fill_null(c.values, float("nan")),
                                                          mask=c.is_null()) for c in column.chunks], typ)
    if was_integer and pa.types.is_floating(typ):
        try:
            return column.cast(pa.int64())
        except pa.ArrowInvalid:
            return column
    return column


def zip_entries(data):
    """The elements of a collection ZIP, in entry order."""
    with zipfile.ZipFile(io.BytesIO(data)) as zf:
        return [zf.read(info) for info in zf.infolist() if not info.is_dir()]


def to_zip(elements):
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, "w", zipfile.ZIP_DEFLATED) as zf:
        for i, element in enumerate(elements):
            zf.writestr(str(i), element)
    return buffer.getvalue()


def file_from_bytes(data, data_class, path):
    """A file input as the port's declared class: BytesIO, TextIOWrapper or (default) a Path to ``path``."""
    if data_class == BYTESIO_CLASS:
        return io.BytesIO(data)
    if data_class == TEXTIOWRAPPER_CLASS:
        return io.TextIOWrapper(io.BytesIO(data), encoding="utf-8")
    path = pathlib.Path(path)
    path.parent.mkdir(parents=True, exist_ok=True)
    path.write_bytes(data)
    return path


def file_to_bytes(value):
    if isinstance(value, (bytes, bytearray)):
        return bytes(value)
    if isinstance(value, (pathlib.PurePath, str)):
        return pathlib.Path(value).read_bytes()
    if isinstance(value, io.BytesIO):
        return value.getvalue()
    if hasattr(value, "read"):
        if value.seekable():
            value.seek(0)
        content = value.read()
        return content.encode("utf-8") if isinstance(content, str) else content
    raise TypeError(f"Cannot convert {type(value).__name__} to a file")


def object_to_json(value):
    """A data object as JSON: ``to_json()`` if the object has it, numpy arrays as nested lists, else json.dumps."""
    if hasattr(value, "to_json"):
        return value.to_json()
    if hasattr(value, "tolist"):
        value = value.tolist()
    return json.dumps(value)


def object_from_json(text, data_class):
    """The inverse of :func:`object_to_json` for the declared class (``from_json`` class method if it has one)."""
    if data_class == NDARRAY_CLASS:
        import numpy
        return numpy.array(json.loads(text))
    cls = load_class(data_class) if data_class else None
    if cls is not None and hasattr(cls, "from_json"):
        return cls.from_json(text)
    return json.loads(text)


def load_class(qualified_name):
    module_name, _, name = qualified_name.rpartition(".")
    try:
        return getattr(importlib.import_module(module_name), name)
    except (ImportError, AttributeError, ValueError):
        return None

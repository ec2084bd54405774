"""Names used in args.json (PythonFunctionDataType, PythonFunctionSourceType, PythonFunctionTargetType)."""


class DataType:
    STR = "str"
    INT = "int"
    FLOAT = "float"
    BOOL = "bool"
    ENUM = "enum"
    LIST = "list"
    TUPLE = "tuple"
    DICT = "dict"
    CONNECTION = "connection"
    DATAFRAME = "dataframe"
    FILE = "file"
    OBJECT = "object"
    DATA_OBJECT = "data_object"


class Source:
    SOLREVEX = "solrevex"
    PROVIDED = "provided"
    PYTHON = "python"
    REMOTE = "remote"


class Target:
    SOLREVEX = "solrevex"
    PYTHON = "python"
    DISCARD = "discard"


# Python classes of ports as declared in extension.json (anything else for files: pathlib.Path)
BYTESIO_CLASS = "_io.BytesIO"
TEXTIOWRAPPER_CLASS = "_io.TextIOWrapper"
NDARRAY_CLASS = "numpy.ndarray"

# suffixes the studio appends to output names (port name + suffix)
TABLE_SUFFIX = ".rmhdf5table"
COLLECTION_SUFFIX = ".collection"
